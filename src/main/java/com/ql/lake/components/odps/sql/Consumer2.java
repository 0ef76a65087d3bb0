/*
 * Maps one query record to T with the result's table schema at hand; by default a failure's stack
 * trace is printed.
 */
package com.ql.lake.components.odps.sql;

import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;

import java.io.IOException;

@FunctionalInterface
public interface Consumer2<T> {
    T apply(Record r, TableSchema schema) throws IOException;
    default void handleException(IOException e) {
        e.printStackTrace();
    }
}

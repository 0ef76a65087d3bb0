/*
 * Like Consumer2, but also receives the result set's total record count; by default a failure's
 * stack trace is printed.
 */
package com.ql.lake.components.odps.sql;

import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;

import java.io.IOException;

@FunctionalInterface
public interface Consumer3<T> {
    T apply(Record r, TableSchema schema, long totalCount) throws IOException;
    default void handleException(IOException e) {
        e.printStackTrace();
    }
}

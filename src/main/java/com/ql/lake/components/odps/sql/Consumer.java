/*
 * Maps one query record to a value of type T; by default a failed mapping's stack trace is
 * printed.
 */
package com.ql.lake.components.odps.sql;

import com.aliyun.odps.data.Record;

import java.io.IOException;

@FunctionalInterface
public interface Consumer<T> {
    T apply(Record r) throws IOException;
    default void handleException(IOException e) {
        e.printStackTrace();
    }
}

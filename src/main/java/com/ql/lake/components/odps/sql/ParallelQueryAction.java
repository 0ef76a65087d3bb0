/*
 * Receives the tunnel reader for one slice of a query result and returns one value for that slice.
 */
package com.ql.lake.components.odps.sql;

import com.aliyun.odps.tunnel.io.TunnelRecordReader;

import java.io.IOException;

@FunctionalInterface
public interface ParallelQueryAction<T> {
    T apply(TunnelRecordReader recordReader) throws IOException;
}

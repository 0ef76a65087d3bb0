/*
 * Maps one tunnel record to T; unlike the sql Consumer, it has no exception hook.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.data.Record;

import java.io.IOException;

@FunctionalInterface
public interface Consumer<T> {
    T apply(Record r) throws IOException;
}

/*
 * Callback that takes one record, returns nothing and may throw IOException.
 */
package com.ql.lake.components.odps.tunnel;

import com.aliyun.odps.data.Record;

import java.io.IOException;

@FunctionalInterface
public interface VoidConsumer {
  void apply(Record r) throws IOException;
}

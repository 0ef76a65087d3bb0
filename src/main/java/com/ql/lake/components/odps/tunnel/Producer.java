package com.ql.lake.components.odps.tunnel;

import java.io.IOException;

@FunctionalInterface
public interface Producer {
    /**
     * Receives one ConcurrencyWriter sub-writer, which other producers may also be using; its write
     * is synchronized.
     */
    void apply(Writer writer) throws IOException;
}

package com.sun.javacard.tools.util;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes the tools' log records to standard output, one plain line each.
 */
public class JCConsoleHandler extends StreamHandler {

    public JCConsoleHandler() {
        super();
        setOutputStream(System.out);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }

    @Override
    public synchronized void close() {
        flush();
    }
}

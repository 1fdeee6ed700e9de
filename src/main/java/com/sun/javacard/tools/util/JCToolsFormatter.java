package com.sun.javacard.tools.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The formatted message of a record and a line break, without date or level.
 */
public class JCToolsFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return formatMessage(record) + System.getProperty("line.separator");
    }
}

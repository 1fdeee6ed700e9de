package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.Converter;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Msg;

import java.io.IOException;

/**
 * Turns an exception of CAP generation into a message where it can name the cause.
 */
public class ErrorTranslator {

    private String message;

    private ErrorTranslator(String message) {
        this.message = message;
    }

    // null when the error cannot be placed
    public static ErrorTranslator getTranslator(Exception e, CapFile capGen,
                                                ExportFileManager em, Converter converter) {
        if (e instanceof IOException) {
            return new ErrorTranslator(Msg.getMessage("translator.1", new Object[] { e.getMessage() }));
        }
        return null;
    }

    public String toString() {
        return message;
    }
}

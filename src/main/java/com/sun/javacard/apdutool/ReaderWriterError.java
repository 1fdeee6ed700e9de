package com.sun.javacard.apdutool;

/**
 * Unchecked, so the script run can stop from any depth; Main prints its message.
 */
public class ReaderWriterError extends RuntimeException {

    public ReaderWriterError(String message) {
        super(message);
    }
}

package com.sun.javacard.converter;

/**
 * A conversion error. It is reported through Notifier before it is thrown, so most carry no text.
 */
public class ConverterException extends Exception {

    public ConverterException() {
        super();
    }

    public ConverterException(String message) {
        super(message);
    }
}

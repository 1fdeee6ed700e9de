package com.sun.javacard.jcasm;

/**
 * A syntax error in a JCA file; the message names the file and the line.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}

package com.sun.javacard.jcasm.cap;

/**
 * CAP generation failed; the messages were already printed.
 */
public class CapGenWrapperException extends Exception {

    public CapGenWrapperException() {
        super();
    }
}

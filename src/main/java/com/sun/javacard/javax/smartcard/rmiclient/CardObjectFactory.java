package com.sun.javacard.javax.smartcard.rmiclient;

import com.sun.javacard.clientlib.CardAccessor;

/**
 * Supplied by the caller of the card RMI client library: the INS byte of the invoke command, and
 * the decoding of the values that remote methods return.
 */
public abstract class CardObjectFactory {

    public abstract byte getINSByte();

    /**
     * Decodes the return value that starts at offset in the card's reply.
     */
    public abstract Object getObject(byte[] response, int offset, Class returnType, CardAccessor ca)
            throws Exception;
}

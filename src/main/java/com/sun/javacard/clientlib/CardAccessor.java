package com.sun.javacard.clientlib;

/**
 * The transport to a card, supplied by the caller of the card RMI client library.
 */
public interface CardAccessor {

    /**
     * Sends one command APDU. The reply starts with SW1 and SW2, followed by the response data.
     */
    byte[] exchangeAPDU(byte[] command) throws Exception;
}

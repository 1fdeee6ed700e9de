/*
 * Holds an application identifier's bytes and prints them through Msg.toHexString.
 */
package com.sun.javacard.jcasm;

/**
 * An application identifier, printed as 0xa0:0x00:...
 */
public class AID {

    private byte[] aid;

    public AID(byte[] aid) {
        this.aid = aid;
    }

    /**
     * Returns the held array itself.
     */
    public byte[] toByteArray() {
        return aid;
    }

    public String toString() {
        return Msg.toHexString(aid);
    }
}

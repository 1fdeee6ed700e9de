package com.sun.javacard.apduio;

import java.util.ResourceBundle;

/**
 * A failure of the card transport, identified by a status code. Subclasses build the message from
 * the status in toString().
 */
public class CadTransportException extends Exception
{
    protected static ResourceBundle _messages = ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

    protected int status;

    public CadTransportException(int status)
    {
        this.status = status;
    }

    @Override
    public String getMessage()
    {
        return toString();
    }

    @Override
    public String toString()
    {
        return "0x" + Integer.toHexString(this.status);
    }
}

/*
 * Transport exception for T=1 failures, whose status codes run from -128 to -123. toString looks
 * up a message keyed by the status in hex; if that key is missing it falls back to the Unknown
 * message plus the hex code, and if that is missing too, to the hex code alone.
 */
package com.sun.javacard.apduio;

import java.util.MissingResourceException;

public class T1Exception extends CadTransportException
{
    public static final int T1_WRONG_LENGTH = -128;
    public static final int T1_UNINITIALIZED = -127;

    public static final int T1_BLOCK_IO_ERROR = -126;

    public static final int T1_FUNCTION_NOT_SUPPORTED = -125;

    public static final int T1_PROTOCOL_VIOLATION = -124;

    public static final int T1_BAD_CHECKSUM = -123;

    public T1Exception(int sw)
    {
        super(sw);
    }

    @Override
    public String toString()
    {
        String errorMessage = null;
        try {
            // Negative codes turn into eight hex digits: -128 looks up the key
            // t1Exception.ffffff80.
            errorMessage = _messages.getString("t1Exception." + Integer.toHexString(this.status));
        }
        catch (MissingResourceException missingResourceException)
        {
            try {
                errorMessage = _messages.getString("t1Exception.Unknown") + " (0x" + Integer.toHexString(this.status) + ")";
            }
            catch (MissingResourceException missingResourceException1) {
                errorMessage = "0x" + Integer.toHexString(this.status);
            }

        }

        return errorMessage;
    }
}

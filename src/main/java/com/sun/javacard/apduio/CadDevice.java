/*
 * Chooses the card client for a protocol byte over the caller's streams, returning it as a
 * CadClientInterface.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

/**
 * Makes the card client of a protocol: 0 is T=0 (TLP224), 1 is T=1.
 */
public final class CadDevice
{
    public static final byte PROTOCOL_T0 = 0;
    public static final byte PROTOCOL_T1 = 1;

    private CadDevice()
    {
    }

    public static CadClientInterface getCadClientInstance(byte protocol, InputStream in, OutputStream out)
    {
        // Only 0 selects T=0; any other byte, not just 1, gives a T=1 client.
        if (protocol == PROTOCOL_T0) {
            return new CadT0Client(in, out);
        }
        return new CadT1Client(in, out);
    }

    public static CadClientInterface getPCSCClientInstance(int readerNumber) throws IOException
    {
        // Every call throws, with the text under key cad.1 of the apduio bundle.
        throw new IOException(ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle").getString("cad.1"));
    }
}

package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * The APDU cases of one transmission protocol, carried out over a card client.
 */
public abstract class ClientProtocol
{
    protected CadClientInterface cad;

    public abstract void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}

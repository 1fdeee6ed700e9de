package com.sun.javacard.apduio;

import java.io.IOException;

/**
 * A connection to a card: power up, power down and APDU exchange.
 */
public interface CadClientInterface
{
    /**
     * Returns the ATR of the card.
     */
    public byte[] powerUp() throws IOException, CadTransportException;

    /**
     * With disconnect set, the connection is closed as well.
     */
    public void powerDown(boolean disconnect) throws IOException, CadTransportException;

    /**
     * Sends the command of apdu and fills in its dataOut, Le (the received length) and sw1sw2.
     */
    public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException;
}

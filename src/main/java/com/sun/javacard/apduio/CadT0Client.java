package com.sun.javacard.apduio;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * T=0 card client speaking TLP224: each frame is ACK (0x60), LEN, CODE, DATA and an XOR LRC, sent
 * as upper-case hex digits and ended by ETX (0x03). In a reply CODE is the status: 0 for SW 9000,
 * 0xE7 (or 0xE5) for another SW.
 */
public class CadT0Client implements CadClientInterface
{
    private static final int POWER_UP = 0x6E;
    private static final int POWER_DOWN = 0x4D;
    private static final int ISO_OUT = 0xDB;
    private static final int ISO_IN = 0xDA;

    private InputStream in;
    private OutputStream out;
    private ClientT0Protocol protocol;

    public CadT0Client(InputStream in, OutputStream out)
    {
        this.in = in;
        this.out = out;
        this.protocol = new ClientT0Protocol(this);
    }

    public byte[] powerUp() throws IOException, CadTransportException
    {
        byte[] reply = send(POWER_UP, new byte[0], 0);
        if (reply[0] != 0) {
            throw new TLP224Exception(reply[0] & 0xFF);
        }
        byte[] atr = new byte[reply.length - 1];
        System.arraycopy(reply, 1, atr, 0, atr.length);
        return atr;
    }

    public void powerDown(boolean disconnect) throws IOException, CadTransportException
    {
        byte[] reply = send(POWER_DOWN, new byte[0], 0);
        if (disconnect) {
            this.in.close();
            this.out.close();
        }
        if (reply[0] != 0) {
            throw new TLP224Exception(reply[0] & 0xFF);
        }
    }

    public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException
    {
        this.protocol.exchangeApdu(apdu);
    }

    /**
     * Sends CLA INS P1 P2 P3 (P3 = lengths[0]) and copies the response data into dataOut and its
     * length into lengths[1]. Returns the TLP224 status.
     */
    public int isoOut(byte[] command, byte[] dataOut, int[] lengths, byte[] sw1sw2) throws IOException
    {
        byte[] header = new byte[5];
        System.arraycopy(command, 0, header, 0, 4);
        header[4] = (byte)lengths[0];
        byte[] reply = send(ISO_OUT, header, 5);
        lengths[1] = 0;
        if (reply.length >= 3) {
            lengths[1] = reply.length - 3;
            System.arraycopy(reply, 1, dataOut, 0, lengths[1]);
            sw1sw2[0] = reply[reply.length - 2];
            sw1sw2[1] = reply[reply.length - 1];
        }
        return reply[0] & 0xFF;
    }

    /**
     * Sends CLA INS P1 P2 P3 (P3 = lc) and lc bytes of dataIn. Returns the TLP224 status.
     */
    public int isoIn(byte[] command, byte[] dataIn, int lc, byte[] sw1sw2) throws IOException
    {
        byte[] data = new byte[5 + lc];
        System.arraycopy(command, 0, data, 0, 4);
        data[4] = (byte)lc;
        System.arraycopy(dataIn, 0, data, 5, lc);
        byte[] reply = send(ISO_IN, data, data.length);
        if (reply.length >= 3) {
            sw1sw2[0] = reply[1];
            sw1sw2[1] = reply[2];
        }
        return reply[0] & 0xFF;
    }

    /**
     * Sends one frame and returns the reply's status followed by its data. A frame is read up to
     * ETX, so LEN (one byte) is not relied on for the longest frames.
     */
    private byte[] send(int code, byte[] data, int len) throws IOException
    {
        byte[] frame = new byte[len + 4];
        frame[0] = 0x60;
        frame[1] = (byte)(len + 1);
        frame[2] = (byte)code;
        System.arraycopy(data, 0, frame, 3, len);
        for (int i = 0; i < len + 3; i++) {
            frame[len + 3] ^= frame[i];
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < frame.length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((frame[i] >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(frame[i] & 0x0F, 16)));
        }
        this.out.write(sb.toString().getBytes("US-ASCII"));
        this.out.write(0x03);
        this.out.flush();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int lrc = 0;
        while (true) {
            int high = this.in.read();
            if (high == 0x03) {
                break;
            }
            int low = this.in.read();
            if (high < 0 || low < 0) {
                throw new EOFException();
            }
            int b = Character.digit(high, 16) << 4 | Character.digit(low, 16);
            lrc ^= b;
            reply.write(b);
        }
        byte[] r = reply.toByteArray();
        if (r.length < 4 || (r[0] & 0xFF) != 0x60 || lrc != 0) {
            throw new IOException(CadTransportException._messages.getString("cad.2"));
        }
        byte[] result = new byte[r.length - 3];
        System.arraycopy(r, 2, result, 0, result.length);
        return result;
    }
}

package com.sun.javacard.apduio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * T=1 card client. Each frame is an opcode (0xF0 power up, 0xF1 power down, 0x00 data), two
 * length bytes, the message and an XOR LRC of the frame. A data message is one ISO 7816-3 T=1
 * block (NAD, PCB, LEN, INF, LRC) with IFSC 32; longer APDUs and responses are chained. The card's
 * frames are read by a T1BlockReader.
 */
public class CadT1Client implements CadClientInterface
{
    private static final int IFSC = 32;
    private static final int POWER_UP = 0xF0;
    private static final int POWER_DOWN = 0xF1;
    private static final int DATA = 0x00;

    private InputStream in;
    private OutputStream out;
    private T1BlockReader reader;
    private byte[] frame = new byte[40];
    private boolean poweredUp;
    // N(S) of the next I-block sent, and N(S) expected in the next I-block received
    private int sendSequence;
    private int receiveSequence;

    public CadT1Client(InputStream in, OutputStream out)
    {
        this.in = in;
        this.out = out;
        this.reader = new T1BlockReader(in);
    }

    public byte[] powerUp() throws IOException, CadTransportException
    {
        send(POWER_UP, new byte[0], 0);
        byte[] atr = new byte[receive(POWER_UP)];
        System.arraycopy(this.frame, 3, atr, 0, atr.length);
        this.sendSequence = 0;
        this.receiveSequence = 0;
        this.poweredUp = true;
        return atr;
    }

    public void powerDown(boolean disconnect) throws IOException, CadTransportException
    {
        if (this.poweredUp) {
            send(POWER_DOWN, new byte[0], 0);
            receive(POWER_DOWN);
        }
        this.poweredUp = false;
        if (disconnect) {
            this.in.close();
            this.out.close();
        }
    }

    public void exchangeApdu(Apdu apdu) throws IOException, CadTransportException
    {
        if (!this.poweredUp) {
            throw new T1Exception(T1Exception.T1_UNINITIALIZED);
        }
        byte[] command = encode(apdu);
        int offset = 0;
        while (true) {
            int n = Math.min(IFSC, command.length - offset);
            boolean more = offset + n < command.length;
            sendBlock(this.sendSequence << 6 | (more ? 0x20 : 0), command, offset, n);
            this.sendSequence ^= 1;
            offset += n;
            if (!more) {
                break;
            }
            // The card acknowledges each chained block with an R-block asking for the next one
            if (receiveBlock() != (0x80 | this.sendSequence << 4)) {
                throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);
            }
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        while (true) {
            int pcb = receiveBlock();
            if ((pcb & 0x80) != 0 || (pcb >> 6 & 1) != this.receiveSequence) {
                throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);
            }
            response.write(this.frame, 6, this.frame[5] & 0xFF);
            this.receiveSequence ^= 1;
            if ((pcb & 0x20) == 0) {
                break;
            }
            sendBlock(0x80 | this.receiveSequence << 4, command, 0, 0);
        }
        byte[] r = response.toByteArray();
        if (r.length < 2) {
            throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
        }
        apdu.Le = r.length - 2;
        apdu.dataOut = new byte[apdu.Le];
        System.arraycopy(r, 0, apdu.dataOut, 0, apdu.Le);
        apdu.sw1sw2[0] = r[apdu.Le];
        apdu.sw1sw2[1] = r[apdu.Le + 1];
    }

    /**
     * The command as ISO 7816-4 bytes: header, then Lc and data if any, then Le if not 0; in
     * extended mode Lc and Le take two bytes after a zero byte.
     */
    private static byte[] encode(Apdu apdu)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(apdu.command, 0, 4);
        if (apdu.isExtended && (apdu.Lc > 0 || apdu.Le > 0)) {
            b.write(0);
        }
        if (apdu.Lc > 0) {
            if (apdu.isExtended) {
                b.write(apdu.Lc >> 8);
            }
            b.write(apdu.Lc);
            b.write(apdu.dataIn, 0, apdu.Lc);
        }
        if (apdu.Le > 0) {
            if (apdu.isExtended) {
                b.write(apdu.Le >> 8);
            }
            b.write(apdu.Le);
        }
        return b.toByteArray();
    }

    private void sendBlock(int pcb, byte[] data, int offset, int len) throws IOException
    {
        byte[] block = new byte[len + 4];
        block[1] = (byte)pcb;
        block[2] = (byte)len;
        System.arraycopy(data, offset, block, 3, len);
        block[len + 3] = lrc(block, 0, len + 3);
        send(DATA, block, block.length);
    }

    /**
     * Reads a data frame and returns the PCB of its block, whose INF starts at frame[6].
     */
    private int receiveBlock() throws IOException, T1Exception
    {
        int len = receive(DATA);
        if (len < 4 || (this.frame[5] & 0xFF) != len - 4) {
            throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
        }
        if (lrc(this.frame, 3, len) != 0) {
            throw new T1Exception(T1Exception.T1_BAD_CHECKSUM);
        }
        return this.frame[4] & 0xFF;
    }

    private void send(int opcode, byte[] message, int len) throws IOException
    {
        byte[] f = new byte[len + 4];
        f[0] = (byte)opcode;
        f[1] = (byte)(len >> 8);
        f[2] = (byte)len;
        System.arraycopy(message, 0, f, 3, len);
        f[len + 3] = lrc(f, 0, len + 3);
        this.out.write(f);
        this.out.flush();
    }

    /**
     * Reads the next frame into this.frame and returns its message length.
     */
    private int receive(int opcode) throws IOException, T1Exception
    {
        int n = this.reader.readT1Block(this.frame, false);
        int len = (this.frame[1] & 0xFF) << 8 | (this.frame[2] & 0xFF);
        if (n != len + 4) {
            throw new T1Exception(T1Exception.T1_WRONG_LENGTH);
        }
        if (lrc(this.frame, 0, n) != 0) {
            throw new T1Exception(T1Exception.T1_BAD_CHECKSUM);
        }
        if ((this.frame[0] & 0xFF) != opcode) {
            throw new T1Exception(T1Exception.T1_PROTOCOL_VIOLATION);
        }
        return len;
    }

    private static byte lrc(byte[] data, int offset, int len)
    {
        byte x = 0;
        for (int i = offset; i < offset + len; i++) {
            x ^= data[i];
        }
        return x;
    }
}

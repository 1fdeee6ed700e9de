/*
 * Runs a daemon thread that reads T=1 blocks from an input stream into one 40-byte buffer, one
 * block at a time, and hands each block to readT1Block. The two sides take turns through the ready
 * flag with wait/notifyAll: the reader fills the buffer and sets ready, and readT1Block copies the
 * block out, clears ready and wakes the reader for the next block. A block is an opcode byte, a
 * two-byte big-endian length, that many message bytes and one trailing byte. An I/O failure is
 * stored and passed to the consumer.
 */
package com.sun.javacard.apduio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

class T1BlockReader
    implements Runnable
{
    protected static ResourceBundle _messages = ResourceBundle.getBundle("com/sun/javacard/apduio/MessagesBundle");

    private static final int BLOCKPROTOCOL_OFFSET_OPCODE = 0;

    private static final int BLOCKPROTOCOL_OFFSET_LENGTH = 1;

    private static final int BLOCKPROTOCOL_OFFSET_MESSAGE = 3;

    private static final int BLOCKPROTOCOL_HEADER_SIZE = 3;

    private static final int BLOCKPROTOCOL_OVERHEAD_SIZE = 4;

    private InputStream in;

    /**
     * Volatile because the legacy path of readT1Block tests it without holding the lock.
     */
    private volatile boolean ready = false;
    private int recvLen;
    private IOException ioError;

    private boolean firstTime = true;

    private Thread readerThread;

    /**
     * Holds exactly one block, which caps the length field at 36.
     */
    private byte[] recvBuffer = new byte[40];
    private static final int FIRST_BYTE_OF_POWERUP_IN_T1 = 240;

    public T1BlockReader(InputStream in)
    {
        this.in = in;
        this.readerThread = new Thread(this);
        this.readerThread.setDaemon(true);
        this.readerThread.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    try {
                        // Waits until the consumer has cleared ready, so an unread block is not
                        // overwritten.
                        while (this.ready)
                            wait();
                    }
                    catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    if (this.firstTime) {
                        this.recvLen = readFully(BLOCKPROTOCOL_OFFSET_OPCODE, 1);

                        // The first block must be the T=1 power-up block (0xF0)
                        if (this.recvBuffer[0] != -16) {
                            String s = _messages.getString("cad.3");
                            System.err.println(s);
                            System.exit(1);
                        }

                        this.recvLen = readFully(BLOCKPROTOCOL_OFFSET_LENGTH, 2);
                        // recvLen becomes 3, the same header count the later-block branch gets
                        // from one three-byte read.
                        this.recvLen += 1;

                        this.firstTime = false;
                    } else {
                        this.recvLen = readFully(BLOCKPROTOCOL_OFFSET_OPCODE, BLOCKPROTOCOL_HEADER_SIZE);
                    }
                    int length = (this.recvBuffer[1] & 0xFF) << 8 | (this.recvBuffer[2] & 0xFF);
                    // The message plus its trailing byte must fit after the 3 header bytes, within
                    // 37 bytes.
                    if (length + 1 > this.recvBuffer.length - BLOCKPROTOCOL_HEADER_SIZE) {
                        throw new IOException("Invalid T=1 block length: " + length);
                    }
                    // Example: a length field of 5 reads 6 more bytes at offset 3, so recvLen
                    // becomes 9.
                    this.recvLen += readFully(BLOCKPROTOCOL_OFFSET_MESSAGE, length + 1);

                    this.ready = true;

                    notifyAll();
                }
            }
        }
        catch (IOException ex) {
            // recvLen of -1 marks the error; ready is set so that a waiting consumer wakes and
            // rethrows it.
            synchronized (this) {
                this.ioError = ex;
                this.recvLen = -1;

                this.ready = true;
                notifyAll();
            }
        }
    }

    // Reads len bytes into recvBuffer at offset; the end of the stream is an EOFException.
    private int readFully(int offset, int len) throws IOException {
        for (int n = 0; n < len; ) {
            // read may return fewer bytes than asked, so this loops until len bytes have arrived.
            int r = this.in.read(this.recvBuffer, offset + n, len - n);
            if (r < 0) {
                throw new EOFException();
            }
            n += r;
        }
        return len;
    }

    public int readT1Block(byte[] buffer, boolean legacyCall) throws IOException {
        // A legacy call does not wait; with no block ready it returns 0.
        if (!legacyCall) {
            synchronized (this) {
                while (!this.ready)
                  try {
                    wait();
                  } catch (InterruptedException ie) {
                  }
            }
        }
        int len;
        if (this.ready) {
            // ready is never cleared after an error, so every later call rethrows the same
            // exception.
            if (this.recvLen < 0) {
                throw this.ioError;
            }
            synchronized (this) {
                // The caller's buffer must hold recvLen bytes, up to 40.
                System.arraycopy(this.recvBuffer, 0, buffer, 0, this.recvLen);
                len = this.recvLen;

                // Clearing ready and notifying lets the reader thread fetch the next block.
                this.ready = false;

                notifyAll();
            }
            return len;
        }

        return 0;
    }
}

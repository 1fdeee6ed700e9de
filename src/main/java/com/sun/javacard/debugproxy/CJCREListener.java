package com.sun.javacard.debugproxy;

import com.sun.javacard.debugproxy.classparser.ClassManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The card side of the proxy: once the debugger has made its handshake, connects to the debug
 * port of the card VM, makes the handshake there, answers the debugger's, and hands the replies
 * and events of the card VM to the JDBListener. When the card VM goes, both sides are closed.
 */
public class CJCREListener implements Runnable {

    static final String HANDSHAKE = "JDWP-Handshake";

    private Options options;
    private JDBListener jdbListener;
    private int verbosity;
    private volatile Socket socket;
    private OutputStream out;
    private volatile boolean closed = false;

    public CJCREListener(Options options) {
        this.options = options;
    }

    public void set(JDBListener jdbListener, ClassManager classManager) {
        this.jdbListener = jdbListener;
    }

    public void verbose(int verbosity) {
        this.verbosity = verbosity;
    }

    public void run() {
        try {
            if (!jdbListener.waitAttached()) {
                return;
            }
            socket = new Socket(options.getRemoteHost(), options.getRemotePort());
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(HANDSHAKE.getBytes("ISO-8859-1"));
            byte[] handshake = new byte[HANDSHAKE.length()];
            in.readFully(handshake);
            if (!HANDSHAKE.equals(new String(handshake, "ISO-8859-1"))) {
                throw new IOException("no JDWP handshake");
            }
            // The debugger's handshake is answered before any event of the card VM.
            jdbListener.send(handshake);
            while (true) {
                byte[] packet = readPacket(in);
                if (verbosity > 0) {
                    Log.PACKET("card -> debugger", packet);
                }
                jdbListener.send(packet);
            }
        } catch (EOFException e) {
            Log.LOG(1, "The card VM closed the connection");
        } catch (IOException e) {
            if (!closed) {
                Log.LOG(0, "Card VM connection " + options.getRemoteHost() + ":" + options.getRemotePort() + ": " + e.getMessage());
            }
        } finally {
            close();
            jdbListener.close();
        }
    }

    /**
     * Passes a command of the debugger, or of the proxy itself, to the card VM.
     */
    public synchronized void send(byte[] packet) throws IOException {
        out.write(packet);
        out.flush();
    }

    public void close() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Reads one JDWP packet whole, its 4-byte length included.
     */
    static byte[] readPacket(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[] packet = new byte[length];
        packet[0] = (byte) (length >> 24);
        packet[1] = (byte) (length >> 16);
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        in.readFully(packet, 4, length - 4);
        return packet;
    }
}

package com.sun.javacard.debugproxy;

import com.sun.javacard.debugproxy.classparser.ClassManager;
import com.sun.javacard.debugproxy.classparser.ClassManager.ClassInfo;
import com.sun.javacard.debugproxy.classparser.ClassManager.LocalInfo;
import com.sun.javacard.debugproxy.classparser.ClassManager.MethodInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * The debugger side of the proxy: takes one debugger connection on the local port, reads its JDWP
 * handshake (the CJCREListener answers it once the card VM is connected), and relays packets.
 * Where the card VM answers ReferenceType.SourceFile, Method.LineTable or
 * Method.VariableTable(WithGeneric) with ABSENT_INFORMATION or an empty line table, the answer is
 * read from the class files of the ClassManager. When the debugger goes, both sides are closed.
 */
public class JDBListener implements Runnable {

    private static final int ABSENT_INFORMATION = 101;

    private Options options;
    private CJCREListener cjcreListener;
    private ClassManager classManager;
    private int verbosity;
    private ServerSocket serverSocket;
    private volatile Socket socket;
    private OutputStream out;
    private volatile boolean closed = false;
    private boolean attached = false;

    /** Commands whose replies the proxy reads, by packet id. */
    private Hashtable<Integer, byte[]> pending = new Hashtable<Integer, byte[]>();
    /** Class signatures by reference type id. */
    private Hashtable<String, String> signatures = new Hashtable<String, String>();
    /** Name and signature of each method, by reference type id and method id. */
    private Hashtable<String, String[]> methods = new Hashtable<String, String[]>();
    private int methodIDSize = 8;
    private int referenceTypeIDSize = 8;
    /** Ids of the proxy's own commands count down, away from the debugger's. */
    private int nextId = -1;

    /**
     * Opens the local port at once. A port that cannot be opened is reported, and run then ends
     * the session.
     */
    public JDBListener(Options options) {
        this.options = options;
        try {
            serverSocket = new ServerSocket(options.getLocalPort(), 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.LOG(0, "Cannot listen on port " + options.getLocalPort() + ": " + e.getMessage());
        }
    }

    public void set(CJCREListener cjcreListener, ClassManager classManager) {
        this.cjcreListener = cjcreListener;
        this.classManager = classManager;
    }

    public void verbose(int verbosity) {
        this.verbosity = verbosity;
    }

    public void run() {
        try {
            if (serverSocket == null) {
                return;
            }
            Log.LOG(1, "Waiting for the debugger on port " + options.getLocalPort());
            socket = serverSocket.accept();
            serverSocket.close();
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] handshake = new byte[CJCREListener.HANDSHAKE.length()];
            in.readFully(handshake);
            if (!CJCREListener.HANDSHAKE.equals(new String(handshake, "ISO-8859-1"))) {
                return;
            }
            synchronized (this) {
                attached = true;
                notifyAll();
            }
            while (true) {
                byte[] packet = CJCREListener.readPacket(in);
                if (verbosity > 0) {
                    Log.PACKET("debugger -> card", packet);
                }
                track(packet);
                cjcreListener.send(packet);
            }
        } catch (EOFException e) {
            Log.LOG(1, "The debugger closed the connection");
        } catch (IOException e) {
            if (!closed) {
                Log.LOG(0, "Debugger connection: " + e.getMessage());
            }
        } finally {
            close();
            cjcreListener.close();
        }
    }

    /**
     * Passes a reply or an event of the card VM to the debugger, after filling in what the card
     * VM lacks. Replies to the proxy's own commands stay here.
     */
    public synchronized void send(byte[] packet) throws IOException {
        if (packet.length >= 11 && (packet[8] & 0x80) != 0) {
            packet = answer(packet);
            if (packet == null) {
                return;
            }
        }
        out.write(packet);
        out.flush();
    }

    public void close() {
        closed = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Waits until the debugger has made its handshake; false when the session ended first.
     */
    synchronized boolean waitAttached() {
        while (!attached && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return attached && !closed;
    }

    /**
     * Keeps the commands whose replies tell or need class information: VirtualMachine.IDSizes,
     * ReferenceType.Signature, Methods, SourceFile, MethodsWithGeneric, Method.LineTable,
     * VariableTable, VariableTableWithGeneric. Before a command about a class whose signature is
     * not known yet, the proxy asks the card VM for it (ReferenceType.Signature).
     */
    private void track(byte[] packet) throws IOException {
        int set = packet[9];
        int command = packet[10];
        if (!(set == 1 && command == 7 || set == 2 && (command == 1 || command == 5 || command == 7 || command == 15)
                || set == 6 && (command == 1 || command == 2 || command == 5))) {
            return;
        }
        pending.put(Integer.valueOf(id(packet)), packet);
        if ((set == 6 || set == 2 && command == 7) && signatures.get(readId(data(packet), referenceTypeIDSize)) == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream ask = new DataOutputStream(bytes);
            ask.writeInt(11 + referenceTypeIDSize);
            ask.writeInt(nextId);
            ask.writeByte(0);
            ask.writeByte(2);
            ask.writeByte(1);
            ask.write(packet, 11, referenceTypeIDSize);
            pending.put(Integer.valueOf(nextId--), bytes.toByteArray());
            cjcreListener.send(bytes.toByteArray());
        }
    }

    /**
     * Learns ID sizes, class signatures and method ids from the replies, and rebuilds a reply
     * that lacks debug information from the class file. Gives null for the reply to a command of
     * the proxy.
     */
    private byte[] answer(byte[] reply) throws IOException {
        byte[] command = pending.remove(Integer.valueOf(id(reply)));
        if (command == null) {
            return reply;
        }
        int error = ((reply[9] & 0xff) << 8) | (reply[10] & 0xff);
        DataInputStream cmd = data(command);
        DataInputStream rep = data(reply);
        if (command[9] == 1) {
            if (error == 0) {
                rep.readInt();
                methodIDSize = rep.readInt();
                rep.readInt();
                referenceTypeIDSize = rep.readInt();
            }
            return reply;
        }
        String refType = readId(cmd, referenceTypeIDSize);
        if (command[9] == 2 && command[10] == 1) {
            if (error == 0) {
                signatures.put(refType, readString(rep));
            }
            return id(reply) < 0 ? null : reply;
        }
        if (command[9] == 2 && command[10] != 7) {
            int count = error == 0 ? rep.readInt() : 0;
            for (int i = 0; i < count; i++) {
                String method = readId(rep, methodIDSize);
                String[] nameAndSignature = {readString(rep), readString(rep)};
                if (command[10] == 15) {
                    readString(rep);
                }
                rep.readInt();
                methods.put(refType + method, nameAndSignature);
            }
            return reply;
        }
        if (command[9] == 6 && command[10] == 1 && error == 0) {
            // An empty line table counts as absent.
            rep.skip(16);
            if (rep.readInt() == 0) {
                error = ABSENT_INFORMATION;
            }
        }
        String signature = signatures.get(refType);
        if (error != ABSENT_INFORMATION || signature == null || !signature.startsWith("L")) {
            return reply;
        }
        ClassInfo ci = classManager.getClassInfo(signature.substring(1, signature.length() - 1));
        if (ci == null) {
            return reply;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(0);
        data.writeInt(id(reply));
        data.writeByte(0x80);
        data.writeShort(0);
        if (command[9] == 2) {
            if (ci.sourceFile == null) {
                return reply;
            }
            writeString(data, ci.sourceFile);
        } else {
            String[] nameAndSignature = methods.get(refType + readId(cmd, methodIDSize));
            MethodInfo mi = nameAndSignature == null ? null : ci.getMethod(nameAndSignature[0], nameAndSignature[1]);
            if (mi == null) {
                return reply;
            }
            if (command[10] == 1) {
                if (mi.lines == null) {
                    return reply;
                }
                data.writeLong(0);
                data.writeLong(mi.codeLength - 1);
                data.writeInt(mi.lines.length / 2);
                for (int i = 0; i < mi.lines.length; i += 2) {
                    data.writeLong(mi.lines[i]);
                    data.writeInt(mi.lines[i + 1]);
                }
            } else {
                if (mi.locals == null) {
                    return reply;
                }
                data.writeInt(mi.argCnt);
                data.writeInt(mi.locals.size());
                for (LocalInfo li : mi.locals) {
                    data.writeLong(li.start);
                    writeString(data, li.name);
                    writeString(data, li.signature);
                    if (command[10] == 5) {
                        writeString(data, "");
                    }
                    data.writeInt(li.length);
                    data.writeInt(li.slot);
                }
            }
        }
        byte[] packet = bytes.toByteArray();
        packet[0] = (byte) (packet.length >> 24);
        packet[1] = (byte) (packet.length >> 16);
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        Log.LOG(2, "Answered " + command[9] + "/" + command[10] + " from the class file of " + ci.name);
        return packet;
    }

    static int id(byte[] packet) {
        return ((packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
    }

    private static DataInputStream data(byte[] packet) {
        return new DataInputStream(new ByteArrayInputStream(packet, 11, packet.length - 11));
    }

    private static String readId(DataInputStream in, int size) throws IOException {
        byte[] id = new byte[size];
        in.readFully(id);
        return new String(id, "ISO-8859-1");
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] s = new byte[in.readInt()];
        in.readFully(s);
        return new String(s, "UTF-8");
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }
}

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
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * The debugger side of the proxy: takes one debugger connection on the local port, reads its JDWP
 * handshake (the CJCREListener answers it once the card VM is connected), and relays packets.
 * Where the card VM answers ReferenceType.SourceFile, Method.LineTable or
 * Method.VariableTable(WithGeneric) with ABSENT_INFORMATION or an empty line table, the answer is
 * read from the class files of the ClassManager. A single step by source lines goes to the card VM
 * as a step by bytecodes, and its step events reach the debugger only on another line of those
 * class files, or in another frame. When the debugger goes, both sides are closed.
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
    private int objectIDSize = 8;
    private int referenceTypeIDSize = 8;
    private int frameIDSize = 8;
    /** The line steps of the debugger, by thread id. */
    private Hashtable<String, Step> steps = new Hashtable<String, Step>();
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
                cjcreListener.send(step(packet));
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
        if (packet.length >= 11 && packet[8] == 0 && packet[9] == 64 && (packet = event(packet)) == null) {
            return;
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
            ask(2, 1, readId(data(packet), referenceTypeIDSize));
        }
    }

    /**
     * Sends a command of the proxy to the card VM, its data the bytes of the id and the ints.
     * Its reply stays here.
     */
    private synchronized void ask(int set, int command, String id, int... ints) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ask = new DataOutputStream(bytes);
        ask.writeInt(11 + id.length() + 4 * ints.length);
        ask.writeInt(nextId);
        ask.writeByte(0);
        ask.writeByte(set);
        ask.writeByte(command);
        ask.writeBytes(id);
        for (int i = 0; i < ints.length; i++) {
            ask.writeInt(ints[i]);
        }
        pending.put(Integer.valueOf(nextId--), bytes.toByteArray());
        cjcreListener.send(bytes.toByteArray());
    }

    /**
     * Turns a single step request of size LINE (EventRequest.Set) into one of size MIN without
     * its Count modifier, and asks for the frames of the thread where the step begins.
     */
    private byte[] step(byte[] packet) throws IOException {
        if (packet[9] != 15 || packet[10] != 1 || packet[11] != 1) {
            return packet;
        }
        DataInputStream in = data(packet);
        in.skip(2);
        int modifiers = in.readInt();
        int countOffset = -1;
        int sizeOffset = -1;
        String thread = null;
        for (int i = 0; i < modifiers; i++) {
            int kind = in.readByte();
            if (kind == 1) {
                countOffset = packet.length - in.available() - 1;
                in.readInt();
            } else if (kind == 10) {
                thread = readId(in, objectIDSize);
                sizeOffset = in.readInt() == 1 ? packet.length - in.available() - 1 : -1;
                in.readInt();
            } else if (kind == 5 || kind == 6) {
                readString(in);
            } else {
                in.skip(kind == 4 ? referenceTypeIDSize : objectIDSize);
            }
        }
        if (thread != null) {
            steps.remove(thread);
        }
        if (sizeOffset < 0) {
            return packet;
        }
        packet[sizeOffset] = 0;
        Step step = new Step();
        step.count = countOffset > 0;
        steps.put(thread, step);
        ask(11, 6, thread, 0, -1);
        if (countOffset < 0) {
            return packet;
        }
        byte[] rest = new byte[packet.length - 5];
        System.arraycopy(packet, 0, rest, 0, countOffset);
        System.arraycopy(packet, countOffset + 5, rest, countOffset, rest.length - countOffset);
        ByteBuffer.wrap(rest).putInt(0, rest.length).putInt(13, modifiers - 1);
        return rest;
    }

    /**
     * Holds an event set with a step event of a line step until the frames of its thread are
     * known. Gives null for an event set held.
     */
    private byte[] event(byte[] packet) throws IOException {
        DataInputStream in = data(packet);
        in.readByte();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int kind = in.readByte();
            int request = in.readInt();
            if (kind != 1 && kind != 2 && kind != 40 && kind != 41) {
                break;
            }
            String thread = readId(in, objectIDSize);
            in.skip(1 + referenceTypeIDSize + methodIDSize + 8);
            Step step = steps.get(thread);
            if (kind == 1 && step != null) {
                step.event = packet;
                step.alone = count == 1;
                step.request = request;
                ask(11, 6, thread, 0, -1);
                return null;
            }
        }
        return packet;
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
        if (id(reply) < 0 && command[9] == 11 && command[10] == 6) {
            // ThreadReference.Frames: where a line step began, or where its step event is
            String thread = readId(cmd, objectIDSize);
            String where = null;
            if (error == 0) {
                int frames = rep.readInt();
                rep.skip(frameIDSize + 1);
                String type = readId(rep, referenceTypeIDSize);
                String method = readId(rep, methodIDSize);
                int line = line(type, method, rep.readLong());
                where = line < 0 ? null : type + method + line + "/" + frames;
            }
            Step step = steps.get(thread);
            if (step != null && step.event == null) {
                step.from = where;
            } else if (step != null) {
                byte[] event = step.event;
                step.event = null;
                if (step.alone && where != null && where.equals(step.from)) {
                    // still on the line where the step began: the thread steps on
                    if (event[11] == 2) {
                        ask(1, 9, "");
                    } else {
                        ask(11, 3, thread);
                    }
                    return null;
                }
                if (step.count) {
                    // the Count of the debugger is reached: EventRequest.Clear of the step
                    ask(15, 2, "\u0001", step.request);
                    steps.remove(thread);
                }
                step.from = where;
                out.write(event);
                out.flush();
            }
            return null;
        }
        if (id(reply) < 0 && command[9] != 2) {
            return null;
        }
        if (command[9] == 1) {
            if (error == 0) {
                rep.readInt();
                methodIDSize = rep.readInt();
                objectIDSize = rep.readInt();
                referenceTypeIDSize = rep.readInt();
                frameIDSize = rep.readInt();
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
        ClassInfo ci = error != ABSENT_INFORMATION ? null : classInfo(refType);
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
            MethodInfo mi = methodInfo(ci, refType, readId(cmd, methodIDSize));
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

    /**
     * The class file of a reference type whose signature is known, or null.
     */
    private ClassInfo classInfo(String refType) {
        String signature = signatures.get(refType);
        return signature == null || !signature.startsWith("L") ? null
                : classManager.getClassInfo(signature.substring(1, signature.length() - 1));
    }

    /**
     * The method of the class file ci by its method id, or null.
     */
    private MethodInfo methodInfo(ClassInfo ci, String refType, String method) {
        String[] nameAndSignature = methods.get(refType + method);
        return ci == null || nameAndSignature == null ? null : ci.getMethod(nameAndSignature[0], nameAndSignature[1]);
    }

    /**
     * The source line of a code index by the class files, or -1 when they do not tell it.
     */
    private int line(String type, String method, long index) {
        MethodInfo mi = methodInfo(classInfo(type), type, method);
        int line = -1;
        int start = -1;
        for (int i = 0; mi != null && mi.lines != null && i < mi.lines.length; i += 2) {
            if (mi.lines[i] <= index && mi.lines[i] > start) {
                start = mi.lines[i];
                line = mi.lines[i + 1];
            }
        }
        return line;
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

    /** A line step of the debugger on one thread. */
    private static class Step {
        /** The debugger asked for one step event (Count modifier). */
        boolean count;
        /** Class, method, line and frame count where the step began; null when not known. */
        String from;
        /** A step event waiting for the frames of its thread, alone in its set or not, and its request. */
        byte[] event;
        boolean alone;
        int request;
    }
}

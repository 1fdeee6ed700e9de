package com.sun.javacard.jcasm;

import java.util.Vector;

/**
 * A method with its instructions and handlers (start, end, handler labels and catch type, or
 * null for finally). code, the reference lists, offset and the handler index are set by the linker.
 */
public class JCMethod {

    public int flags;
    public String name;
    public String desc;
    public int token;
    public int maxStack;
    public int maxLocals;
    public Vector<JCInstruction> instructions = new Vector<JCInstruction>();
    public Vector<String[]> handlers = new Vector<String[]>();
    public byte[] code;
    // code offsets of one-byte and two-byte constant pool operands
    public Vector<Integer> byteRefs = new Vector<Integer>();
    public Vector<Integer> byte2Refs = new Vector<Integer>();
    public int offset;
    public int handlerIndex;

    public JCMethod(int flags, String name, String desc, int token) {
        this.flags = flags;
        this.name = name;
        this.desc = desc;
        this.token = token;
    }
}

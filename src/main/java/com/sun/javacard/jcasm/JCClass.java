/*
 * Holds one class or interface read from a JCA file. It keeps the class's flag bits, its
 * interfaces, its method tables, its fields and its methods, and offers lookups by name.
 */
package com.sun.javacard.jcasm;

import java.util.Vector;

/**
 * A class or interface of the package. Flags use the class file values; offset is set by the
 * linker.
 */
public class JCClass {

    /**
     * The flag words read by Parser map onto these bits, and they can be OR'd together, so "public
     * final" gives 0x0011.
     */
    public static final int ACC_PUBLIC = 0x0001;
    public static final int ACC_PRIVATE = 0x0002;
    public static final int ACC_PROTECTED = 0x0004;
    public static final int ACC_STATIC = 0x0008;
    public static final int ACC_FINAL = 0x0010;
    public static final int ACC_INTERFACE = 0x0200;
    public static final int ACC_ABSTRACT = 0x0400;
    public static final int ACC_SHAREABLE = 0x1000;
    public static final int ACC_REMOTE = 0x2000;

    private String name;
    public int flags;
    public int token;
    // class reference of the superclass, or null
    public String superRef;
    // class references of the interfaces, each with its int[] of method tokens
    public Vector<String> interfaces = new Vector<String>();
    /**
     * Runs parallel to interfaces: entry i holds the method tokens listed on the same implements
     * line as interface i.
     */
    public Vector<int[]> interfaceTokens = new Vector<int[]>();
    /**
     * Parser sets each base from the first number on a publicMethodTable or packageMethodTable
     * line; the words after that number fill the matching table, in order.
     */
    public int publicBase;
    public Vector<String> publicTable = new Vector<String>();
    public int packageBase;
    public Vector<String> packageTable = new Vector<String>();
    public Vector<JCField> fields = new Vector<JCField>();
    public Vector<JCMethod> methods = new Vector<JCMethod>();
    public int offset;

    public JCClass(String name, int flags, int token) {
        this.name = name;
        this.flags = flags;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public boolean isShareable() {
        return (flags & ACC_SHAREABLE) != 0;
    }

    public boolean isInterface() {
        return (flags & ACC_INTERFACE) != 0;
    }

    /**
     * Does a linear search that must match both the name and the descriptor, so overloads are told
     * apart. It returns the first match, or null when none matches.
     */
    public JCMethod getMethod(String name, String desc) {
        for (int i = 0; i < methods.size(); i++) {
            JCMethod m = methods.elementAt(i);
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Matches on the name only and returns the first field with that name, or null.
     */
    public JCField getField(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.elementAt(i).name.equals(name)) {
                return fields.elementAt(i);
            }
        }
        return null;
    }
}

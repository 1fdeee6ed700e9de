package com.sun.javacard.exportfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes an export file (format 2.2) in the layout the verifier's ExportFile reads. Call
 * addClass for each class, then addField and addMethod for its members, then write.
 * Constants are shared: each name, class and value is stored once.
 */
public class ExportFileWriter {

    private ByteArrayOutputStream pool = new ByteArrayOutputStream();
    private DataOutputStream cp = new DataOutputStream(pool);
    private Hashtable<String, Integer> constants = new Hashtable<String, Integer>();
    private int thisPackage;

    private ByteArrayOutputStream classBytes = new ByteArrayOutputStream();
    private int classCount = 0;

    /** The class being added, and its fields and methods. */
    private ByteArrayOutputStream head;
    private ByteArrayOutputStream fieldBytes, methodBytes;
    private int fieldCount, methodCount;

    /**
     * flags: 0x01 for a library package.
     */
    public ExportFileWriter(String packageName, byte[] aid, int major, int minor, int flags) throws IOException {
        int name = utf8(packageName);
        thisPackage = constants.size();
        // kept under its tag like the others, so the table size stays the constant count
        constants.put("\015" + packageName, thisPackage);
        cp.writeByte(13);
        cp.writeByte(flags);
        cp.writeShort(name);
        cp.writeByte(minor);
        cp.writeByte(major);
        cp.writeByte(aid.length);
        cp.write(aid);
    }

    /**
     * The index of a constant, written on first use; key is the tag character and the value.
     */
    private int constant(char tag, String value) throws IOException {
        Integer index = constants.get(tag + value);
        if (index != null) {
            return index;
        }
        int ref = tag == 7 ? utf8(value) : 0;
        cp.writeByte(tag);
        if (tag == 1) {
            cp.writeUTF(value);
        } else if (tag == 3) {
            cp.writeInt(Integer.parseInt(value));
        } else {
            cp.writeShort(ref);
        }
        constants.put(tag + value, constants.size());
        return constants.size() - 1;
    }

    private int utf8(String s) throws IOException {
        return constant('\001', s);
    }

    private int classref(String name) throws IOException {
        return constant('\007', name);
    }

    /**
     * supers: all superclasses, nearest first; interfaces: all superinterfaces.
     */
    public void addClass(int token, int flags, String name, String[] supers, String[] interfaces) throws IOException {
        endClass();
        head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeByte(token);
        out.writeShort(flags);
        out.writeShort(classref(name));
        out.writeShort(supers.length);
        for (String s : supers) {
            out.writeShort(classref(s));
        }
        out.writeByte(interfaces.length);
        for (String s : interfaces) {
            out.writeShort(classref(s));
        }
        fieldBytes = new ByteArrayOutputStream();
        methodBytes = new ByteArrayOutputStream();
        fieldCount = 0;
        methodCount = 0;
        classCount++;
    }

    /**
     * value: the value of a constant field, or null.
     */
    public void addField(int token, int flags, String name, String desc, Integer value) throws IOException {
        DataOutputStream out = new DataOutputStream(fieldBytes);
        out.writeByte(token);
        out.writeShort(flags);
        out.writeShort(utf8(name));
        out.writeShort(utf8(desc));
        out.writeShort(value == null ? 0 : 1);
        if (value != null) {
            out.writeShort(utf8("ConstantValue"));
            out.writeInt(2);
            out.writeShort(constant('\003', value.toString()));
        }
        fieldCount++;
    }

    public void addMethod(int token, int flags, String name, String desc) throws IOException {
        DataOutputStream out = new DataOutputStream(methodBytes);
        out.writeByte(token);
        out.writeShort(flags);
        out.writeShort(utf8(name));
        out.writeShort(utf8(desc));
        methodCount++;
    }

    private void endClass() throws IOException {
        if (head != null) {
            DataOutputStream out = new DataOutputStream(classBytes);
            head.writeTo(out);
            out.writeShort(fieldCount);
            fieldBytes.writeTo(out);
            out.writeShort(methodCount);
            methodBytes.writeTo(out);
            head = null;
        }
    }

    /**
     * Writes the file; the stream is left open.
     */
    public void write(OutputStream os) throws IOException {
        endClass();
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(0x00FACADE);
        out.writeByte(2);
        out.writeByte(2);
        out.writeShort(constants.size());
        pool.writeTo(out);
        out.writeShort(thisPackage);
        out.writeByte(classCount);
        classBytes.writeTo(out);
        out.flush();
    }
}

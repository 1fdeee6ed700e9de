package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A component of a CAP file: tag, size and the info bytes that the subclass writes. Offsets into
 * a component count from the first info byte.
 */
public abstract class Component {

    protected JCPackage pkg;
    private int tag;

    protected Component(JCPackage pkg, int tag) {
        this.pkg = pkg;
        this.tag = tag;
    }

    protected abstract void writeInfo(DataOutputStream out) throws IOException;

    public int getTag() {
        return tag;
    }

    // the size item: the number of info bytes
    public int getSize() {
        return toByteArray().length - 3;
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            writeInfo(new DataOutputStream(info));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeByte(tag);
            out.writeShort(info.size());
            info.writeTo(out);
            return b.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    protected static void writeAid(DataOutputStream out, byte[] aid) throws IOException {
        out.writeByte(aid.length);
        out.write(aid);
    }
}

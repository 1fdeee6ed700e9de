/*
 * Writes the StaticField component from the four field groups returned by CapLinker.staticFields.
 * Judging by how they are used, group 0 holds array fields with int[] initial values, group 1 the
 * other reference fields, group 2 primitives left at their default values, and group 3 primitives
 * with an Integer initial value. Every size, both in the header and in the getters, is derived
 * from these groups, with CapLinker.size giving a type's width. getDebugOffsets works apart from
 * this and maps each static field of every class to its offset.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCField;
import com.sun.javacard.jcasm.JCPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * StaticField: the image size, the reference count, the initial array contents, the size of the
 * default valued primitives and the bytes of the primitives with initial values.
 */
public class StaticFieldComponent extends Component {

    private Vector<JCField>[] segments;

    public StaticFieldComponent(JCPackage pkg) {
        super(pkg, 8);
        segments = CapLinker.staticFields(pkg);
    }

    /**
     * Two bytes for each reference in groups 0 and 1, plus the bytes of both primitive groups. For
     * example, 1 array field, 2 other references, default-group sizes summing to 3 and
     * initialized-group sizes summing to 4 give 2*3 + 3 + 4 = 13.
     */
    public int getImageSize() {
        return 2 * (segments[0].size() + segments[1].size()) + bytes(segments[2]) + bytes(segments[3]);
    }

    public int getArrayInitCount() {
        return segments[0].size();
    }

    /**
     * Adds element width times element count over group 0. desc.substring(1) drops the first
     * descriptor character to get the element type, so a 10-element array with element width 2
     * adds 20.
     */
    public int getArrayInitSize() {
        int n = 0;
        for (int i = 0; i < segments[0].size(); i++) {
            JCField f = segments[0].elementAt(i);
            n += CapLinker.size(f.desc.substring(1)) * ((int[]) f.value).length;
        }
        return n;
    }

    private static int bytes(Vector<JCField> v) {
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            n += CapLinker.size(v.elementAt(i).desc);
        }
        return n;
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        out.writeShort(getImageSize());
        // Writes the reference count (groups 0 and 1), then the number of array initializers.
        out.writeShort(segments[0].size() + segments[1].size());
        out.writeShort(segments[0].size());
        for (int i = 0; i < segments[0].size(); i++) {
            JCField f = segments[0].elementAt(i);
            int[] values = (int[]) f.value;
            String type = f.desc.substring(1);
            out.writeByte("ZBSI".indexOf(type.charAt(0)) + 2);
            // The byte length of the values that follow.
            out.writeShort(CapLinker.size(type) * values.length);
            for (int j = 0; j < values.length; j++) {
                write(out, type, values[j]);
            }
        }
        // For default-valued primitives only their total size is written, not their values.
        out.writeShort(bytes(segments[2]));
        // Initialized primitives are buffered so their byte length can be written before them.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < segments[3].size(); i++) {
            JCField f = segments[3].elementAt(i);
            write(new DataOutputStream(b), f.desc, ((Integer) f.value).intValue());
        }
        out.writeShort(b.size());
        b.writeTo(out);
    }

    /**
     * Writes v in 4 or 2 bytes according to the type's size. Any other size writes one byte
     * holding the low 8 bits.
     */
    private static void write(DataOutputStream out, String type, int v) throws IOException {
        int size = CapLinker.size(type);
        if (size == 4) {
            out.writeInt(v);
        } else if (size == 2) {
            out.writeShort(v);
        } else {
            out.writeByte(v);
        }
    }

    // a/b/C/field -> offset in the image
    public void getDebugOffsets(Hashtable<String, Integer> offsets) {
        for (int i = 0; i < pkg.classes.size(); i++) {
            JCClass cls = pkg.classes.elementAt(i);
            for (int j = 0; j < cls.fields.size(); j++) {
                JCField f = cls.fields.elementAt(j);
                if ((f.flags & JCClass.ACC_STATIC) != 0) {
                    offsets.put(cls.getName() + "/" + f.name, Integer.valueOf(f.offset));
                }
            }
        }
    }
}

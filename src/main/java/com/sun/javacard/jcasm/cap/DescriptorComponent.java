/*
 * Writes the Descriptor component: each class in CapLinker.classes order with its interfaces,
 * fields and methods, then one type entry per constant pool entry, then the type descriptors
 * themselves. typeOffset builds each descriptor on first use and appends it to the types buffer,
 * which is written last, so every offset handed out earlier points into it and identical
 * descriptors share one entry.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCConstant;
import com.sun.javacard.jcasm.JCField;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Descriptor: every class with its fields and methods (tokens, flags, offsets, types), then the
 * type of each constant pool entry and the type descriptors in nibbles.
 */
public class DescriptorComponent extends Component {

    /**
     * Descriptor string to its offset in types; cleared together with types at each writeInfo, so
     * repeated calls (getSize also writes the component) give the same bytes.
     */
    private Hashtable<String, Integer> typeOffsets = new Hashtable<String, Integer>();
    private ByteArrayOutputStream types = new ByteArrayOutputStream();

    public DescriptorComponent(JCPackage pkg) {
        super(pkg, 11);
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        typeOffsets.clear();
        types.reset();
        // Type offsets count from the start of the type table, where a 2-byte constant pool count
        // and 2 bytes per constant precede the descriptors; e.g. 10 constants put the first
        // descriptor at 22.
        int base = 2 + 2 * pkg.constants.size();
        Vector<JCClass> classes = CapLinker.classes(pkg);
        out.writeByte(classes.size());
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            int thisRef = CapLinker.classRef(pkg, cls.getName());
            out.writeByte(cls.token);
            out.writeByte((cls.flags & JCClass.ACC_PUBLIC) | (cls.flags & JCClass.ACC_FINAL)
                | (cls.isInterface() ? 0x40 : 0) | ((cls.flags & JCClass.ACC_ABSTRACT) != 0 ? 0x80 : 0));
            out.writeShort(thisRef);
            out.writeByte(cls.interfaces.size());
            out.writeShort(cls.fields.size());
            out.writeShort(cls.methods.size());
            for (int j = 0; j < cls.interfaces.size(); j++) {
                out.writeShort(CapLinker.classRef(pkg, cls.interfaces.elementAt(j)));
            }
            for (int j = 0; j < cls.fields.size(); j++) {
                JCField f = cls.fields.elementAt(j);
                out.writeByte(f.token);
                // Only the low five flag bits are written.
                out.writeByte(f.flags & 0x1F);
                // A static field gets a 0 byte and its offset in the static field image; an
                // instance field gets its class_ref and its token.
                if ((f.flags & JCClass.ACC_STATIC) != 0) {
                    out.writeByte(0);
                    out.writeShort(f.offset);
                } else {
                    out.writeShort(thisRef);
                    out.writeByte(f.token);
                }
                int p = "ZBSI".indexOf(f.desc);
                out.writeShort(f.desc.length() == 1 && p >= 0 ? 0x8000 | (p + 2) : base + typeOffset(f.desc));
            }
            for (int j = 0; j < cls.methods.size(); j++) {
                JCMethod m = cls.methods.elementAt(j);
                out.writeByte(m.token);
                // Low five flag bits, plus 0x40 for abstract and 0x80 for a constructor.
                out.writeByte((m.flags & 0x1F) | ((m.flags & JCClass.ACC_ABSTRACT) != 0 ? 0x40 : 0)
                    | (m.name.equals("<init>") ? 0x80 : 0));
                out.writeShort(m.offset);
                out.writeShort(base + typeOffset(m.desc));
                out.writeShort(m.code.length);
                out.writeShort(m.handlers.size());
                // The handler index is written as 0 for a method without handlers.
                out.writeShort(m.handlers.size() == 0 ? 0 : m.handlerIndex);
            }
        }
        out.writeShort(pkg.constants.size());
        for (int i = 0; i < pkg.constants.size(); i++) {
            JCConstant c = pkg.constants.elementAt(i);
            // Kind 1 constants get 0xFFFF; the others the offset of their descriptor.
            out.writeShort(c.kind == 1 ? 0xFFFF : base + typeOffset(c.desc));
        }
        types.writeTo(out);
    }

    private int typeOffset(String desc) {
        Integer o = typeOffsets.get(desc);
        if (o == null) {
            o = Integer.valueOf(types.size());
            typeOffsets.put(desc, o);
            byte[] t = type(pkg, desc);
            types.write(t, 0, t.length);
        }
        return o.intValue();
    }

    /**
     * A type_descriptor: nibble count and nibbles (void 1, boolean 2, byte 3, short 4, int 5,
     * reference 6 + class_ref, arrays 0xA-0xD, array of reference 0xE + class_ref) of a field
     * type or of the parameters and the return type of a method.
     */
    static byte[] type(JCPackage pkg, String desc) {
        // Parentheses are skipped, so a method's parameters and return type follow each other as
        // one run of nibbles. An array adds 8 to its element's code, e.g. byte[] is 3 + 8 = 0xB.
        Vector<Integer> n = new Vector<Integer>();
        for (int i = 0; i < desc.length(); i++) {
            char c = desc.charAt(i);
            int array = 0;
            if (c == '(' || c == ')') {
                continue;
            }
            if (c == '[') {
                array = 8;
                c = desc.charAt(++i);
            }
            // A reference is nibble 6 (0xE for an array) followed by its 2-byte class_ref as four
            // nibbles, high first; e.g. class_ref 0x8103 adds 6 8 1 0 3.
            if (c == 'L') {
                int end = desc.indexOf(';', i);
                int ref = CapLinker.classRef(pkg, desc.substring(i + 1, end));
                n.addElement(Integer.valueOf(6 + array));
                for (int k = 12; k >= 0; k -= 4) {
                    n.addElement(Integer.valueOf(ref >> k & 0xF));
                }
                i = end;
            } else {
                n.addElement(Integer.valueOf("VZBSI".indexOf(c) + 1 + array));
            }
        }
        // Byte 0 is the nibble count; nibbles fill each byte high half first, and an odd count
        // leaves the last low half 0. E.g. (S)V gives 2 0x41, and La/C; with class_ref 0x8103
        // gives 5 0x68 0x10 0x30.
        byte[] b = new byte[1 + (n.size() + 1) / 2];
        b[0] = (byte) n.size();
        for (int i = 0; i < n.size(); i++) {
            b[1 + i / 2] |= (byte) (n.elementAt(i).intValue() << (i % 2 == 0 ? 4 : 0));
        }
        return b;
    }
}

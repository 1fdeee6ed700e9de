/*
 * Writes the Class component: in 2.2 packages an empty signature pool first, then for each class
 * in CapLinker.classes order a flags/interface-count byte followed either by the superinterface
 * refs of an interface or by the super class, instance layout, virtual method tables and
 * implemented interfaces of a class. The bytes written per class must match the offsets
 * CapLinker.link assigned, since class_refs elsewhere point at them, so both must change together.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCField;
import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class: interface_info items, then class_info items (super class, instance size, reference
 * fields, virtual method tables, implemented interfaces).
 */
public class ClassComponent extends Component {

    public ClassComponent(JCPackage pkg) {
        super(pkg, 6);
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        Vector<JCClass> classes = CapLinker.classes(pkg);
        if (pkg.is22Package()) {
            out.writeShort(0);
        }
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            // High nibble flags: interface 8, shareable 4, remote 2; the low nibble holds the
            // number of interfaces.
            int flags = (cls.isInterface() ? 8 : 0) | (cls.isShareable() ? 4 : 0)
                | ((cls.flags & JCClass.ACC_REMOTE) != 0 ? 2 : 0);
            out.writeByte(flags << 4 | cls.interfaces.size());
            if (cls.isInterface()) {
                for (int j = 0; j < cls.interfaces.size(); j++) {
                    out.writeShort(CapLinker.classRef(pkg, cls.interfaces.elementAt(j)));
                }
                continue;
            }
            // 0xFFFF stands for no super class.
            out.writeShort(cls.superRef == null ? 0xFFFF : CapLinker.classRef(pkg, cls.superRef));
            int size = 0;
            int first = 0xFF;
            int refs = 0;
            for (int j = 0; j < cls.fields.size(); j++) {
                JCField f = cls.fields.elementAt(j);
                if ((f.flags & JCClass.ACC_STATIC) == 0) {
                    // Instance size in cells: 2 for an int field, 1 for any other.
                    size += f.desc.equals("I") ? 2 : 1;
                    if (f.desc.startsWith("L") || f.desc.startsWith("[")) {
                        refs++;
                        // first holds the lowest token among reference instance fields and stays
                        // 0xFF when there are none; refs counts them.
                        first = Math.min(first, f.token);
                    }
                }
            }
            out.writeByte(size);
            out.writeByte(first);
            out.writeByte(refs);
            out.writeByte(cls.publicBase);
            out.writeByte(cls.publicTable.size());
            out.writeByte(cls.packageBase);
            out.writeByte(cls.packageTable.size());
            for (int j = 0; j < cls.publicTable.size(); j++) {
                out.writeShort(CapLinker.tableEntry(pkg, cls.publicTable.elementAt(j)));
            }
            for (int j = 0; j < cls.packageTable.size(); j++) {
                out.writeShort(CapLinker.tableEntry(pkg, cls.packageTable.elementAt(j)));
            }
            for (int j = 0; j < cls.interfaces.size(); j++) {
                int[] tokens = cls.interfaceTokens.elementAt(j);
                out.writeShort(CapLinker.classRef(pkg, cls.interfaces.elementAt(j)));
                out.writeByte(tokens.length);
                for (int k = 0; k < tokens.length; k++) {
                    out.writeByte(tokens[k]);
                }
            }
        }
    }

    // class name -> class offset
    public void getDebugOffsets(Hashtable<String, Integer> offsets) {
        // Uses pkg.classes in file order; a repeated class name keeps the last offset.
        for (int i = 0; i < pkg.classes.size(); i++) {
            offsets.put(pkg.classes.elementAt(i).getName(), Integer.valueOf(pkg.classes.elementAt(i).offset));
        }
    }
}

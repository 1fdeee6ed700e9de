/*
 * Writes the constant pool count, then for each entry its kind as the tag and the three info bytes
 * that CapLinker.constant packs into the low 24 bits of an int.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCConstant;
import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ConstantPool: four bytes per entry, the tag and three info bytes.
 */
public class ConstantPoolComponent extends Component {

    public ConstantPoolComponent(JCPackage pkg) {
        super(pkg, 5);
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        out.writeShort(pkg.constants.size());
        for (int i = 0; i < pkg.constants.size(); i++) {
            JCConstant c = pkg.constants.elementAt(i);
            int v = CapLinker.constant(pkg, c);
            out.writeByte(c.kind);
            // writeByte keeps bits 16 to 23 and writeShort the low 16 bits, e.g. 0x810302 gives 81
            // 03 02.
            out.writeByte(v >> 16);
            out.writeShort(v);
        }
    }
}

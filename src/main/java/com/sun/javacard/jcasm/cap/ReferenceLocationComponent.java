/*
 * Writes the two offset lists of the ReferenceLocation component. It reuses
 * MethodComponent.methods() so that methods are walked in the Method component's order. Each
 * reference is placed with the same base the Method component uses, the method offset plus its
 * header length.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * ReferenceLocation: the Method component offsets of one-byte and of two-byte constant pool
 * indexes, each as the distance from the one before (255 adds 255 to the next byte).
 */
public class ReferenceLocationComponent extends Component {

    public ReferenceLocationComponent(JCPackage pkg) {
        super(pkg, 9);
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        Vector<JCMethod> methods = new MethodComponent(pkg).methods();
        // k = 0 handles byteRefs and k = 1 handles byte2Refs. Each list is buffered so its byte
        // length can be written before it as a short.
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int last = 0;
            for (int i = 0; i < methods.size(); i++) {
                JCMethod m = methods.elementAt(i);
                Vector<Integer> refs = k == 0 ? m.byteRefs : m.byte2Refs;
                int base = m.offset + CapLinker.header(m).length;
                for (int j = 0; j < refs.size(); j++) {
                    // d is the gap from the previous reference, and last tracks the absolute
                    // offset reached so far. For example, references at 10 and 300 write 10, then
                    // 255 and 35. A gap of exactly 255 writes 255 and then 0.
                    int d = base + refs.elementAt(j).intValue() - last;
                    last += d;
                    while (d >= 255) {
                        b.write(255);
                        d -= 255;
                    }
                    b.write(d);
                }
            }
            out.writeShort(b.size());
            b.writeTo(out);
        }
    }
}

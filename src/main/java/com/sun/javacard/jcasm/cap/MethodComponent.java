/*
 * Writes the Method component. methods() lists the methods of the non-interface classes in the
 * order CapLinker.classes gives. writeInfo first writes one handler table covering all of those
 * methods, then each method's CapLinker.header bytes followed by its code. Handler addresses are
 * found by looking up each label's instruction pc with pc() and adding the method's offset and
 * header length. getDebugOffsets works apart from this and maps the methods of every class in
 * pkg.classes, interfaces included, to their offsets.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCInstruction;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Method: the exception handlers of all methods, then each method of each class (header and
 * bytecodes); interface methods have none.
 */
public class MethodComponent extends Component {

    public MethodComponent(JCPackage pkg) {
        super(pkg, 7);
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        Vector<JCMethod> methods = methods();
        int count = 0;
        for (int i = 0; i < methods.size(); i++) {
            count += methods.elementAt(i).handlers.size();
        }
        // The total number of handlers across all methods, written as one byte.
        out.writeByte(count);
        for (int i = 0; i < methods.size(); i++) {
            JCMethod m = methods.elementAt(i);
            // Instruction pcs count from the start of the method's code, which follows its header,
            // so base turns them into component offsets. For example, offset 40, a 2-byte header
            // and pc 5 give 47.
            int base = m.offset + CapLinker.header(m).length;
            for (int j = 0; j < m.handlers.size(); j++) {
                // h holds the start label, the end label, the handler label and the catch type,
                // where null means every type.
                String[] h = m.handlers.elementAt(j);
                int start = pc(m, h[0]);
                int end = pc(m, h[1]);
                // stop_bit: the range is not within the next handler's range
                boolean stop = true;
                if (j + 1 < m.handlers.size()) {
                    String[] n = m.handlers.elementAt(j + 1);
                    // The stop bit is cleared only when the next handler's range covers this one.
                    // For example, this range 4..10 with the next at 2..12 gives false, and with
                    // the next at 5..12 gives true. The last handler of each method keeps stop =
                    // true.
                    stop = pc(m, n[0]) > start || pc(m, n[1]) < end;
                }
                out.writeShort(base + start);
                // The range length end - start goes in the low bits, with the stop bit at 0x8000.
                out.writeShort((stop ? 0x8000 : 0) | (end - start));
                out.writeShort(base + pc(m, h[2]));
                // Integer.decode accepts decimal, 0x-prefixed hex or leading-zero octal text. A
                // null catch type writes 0.
                out.writeShort(h[3] == null ? 0 : Integer.decode(h[3]).intValue());
            }
        }
        // The method bodies follow the whole handler table, in the same order methods() returned.
        for (int i = 0; i < methods.size(); i++) {
            JCMethod m = methods.elementAt(i);
            out.write(CapLinker.header(m));
            out.write(m.code);
        }
    }

    // the methods of the classes, in component order
    Vector<JCMethod> methods() {
        Vector<JCMethod> v = new Vector<JCMethod>();
        Vector<JCClass> classes = CapLinker.classes(pkg);
        for (int i = 0; i < classes.size(); i++) {
            if (!classes.elementAt(i).isInterface()) {
                v.addAll(classes.elementAt(i).methods);
            }
        }
        return v;
    }

    /**
     * Returns the pc of the first instruction carrying the label, or 0 when no instruction carries
     * it.
     */
    private static int pc(JCMethod m, String label) {
        for (int i = 0; i < m.instructions.size(); i++) {
            JCInstruction in = m.instructions.elementAt(i);
            if (label.equals(in.label)) {
                return in.pc;
            }
        }
        return 0;
    }

    // a/b/C/name(desc) -> method offset
    public void getDebugOffsets(Hashtable<String, Integer> offsets) {
        for (int i = 0; i < pkg.classes.size(); i++) {
            JCClass cls = pkg.classes.elementAt(i);
            for (int j = 0; j < cls.methods.size(); j++) {
                JCMethod m = cls.methods.elementAt(j);
                offsets.put(cls.getName() + "/" + m.name + m.desc, Integer.valueOf(m.offset));
            }
        }
    }
}

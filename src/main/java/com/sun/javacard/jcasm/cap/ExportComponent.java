/*
 * Builds the body of the Export component from pkg. exported() picks the public classes in
 * ascending token order. writeInfo then writes, for each of those classes, its offset and two
 * tables indexed by token, one for fields and one for methods, which it grows through put. Members
 * are chosen by the private exported test.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCField;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Export: for each exported class in token order, its offset and the offsets of its exported
 * static fields and static methods (also constructors), indexed by token: the public classes and
 * interfaces, as in the export file.
 */
public class ExportComponent extends Component {

    public ExportComponent(JCPackage pkg) {
        super(pkg, 10);
    }

    /**
     * Scans every class once for each token value from 0 to 255, so the result comes out in token
     * order. A class whose token is outside that range is left out, and two public classes that
     * share a token both appear.
     */
    public Vector<JCClass> exported() {
        Vector<JCClass> v = new Vector<JCClass>();
        for (int t = 0; t < 256; t++) {
            for (int i = 0; i < pkg.classes.size(); i++) {
                JCClass cls = pkg.classes.elementAt(i);
                if (cls.token == t && (cls.flags & JCClass.ACC_PUBLIC) != 0) {
                    v.addElement(cls);
                }
            }
        }
        return v;
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        Vector<JCClass> classes = exported();
        // The class count is a single byte, and DataOutputStream keeps only its low 8 bits.
        out.writeByte(classes.size());
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            int[] fields = new int[0];
            int[] methods = new int[0];
            for (int j = 0; j < cls.fields.size(); j++) {
                JCField f = cls.fields.elementAt(j);
                if (exported(f.flags, f.token, (f.flags & JCClass.ACC_STATIC) != 0)) {
                    fields = put(fields, f.token, f.offset);
                }
            }
            for (int j = 0; j < cls.methods.size(); j++) {
                JCMethod m = cls.methods.elementAt(j);
                // Constructors (<init>) count as static here, so they are exported by token with
                // the static methods.
                if (exported(m.flags, m.token, (m.flags & JCClass.ACC_STATIC) != 0 || m.name.equals("<init>"))) {
                    methods = put(methods, m.token, m.offset);
                }
            }
            // For each class the output is its offset, the field count, the method count, then
            // both tables. A table's length is its highest exported token plus one.
            out.writeShort(cls.offset);
            out.writeByte(fields.length);
            out.writeByte(methods.length);
            for (int j = 0; j < fields.length; j++) {
                out.writeShort(fields[j]);
            }
            for (int j = 0; j < methods.length; j++) {
                out.writeShort(methods[j]);
            }
        }
    }

    /**
     * Accepts a member only if it is static, public or protected, and has a token other than 0xFF.
     */
    private static boolean exported(int flags, int token, boolean isStatic) {
        return isStatic && token != 0xFF && (flags & (JCClass.ACC_PUBLIC | JCClass.ACC_PROTECTED)) != 0;
    }

    /**
     * Grows the array to index + 1 when needed and copies the old entries across. Slots that are
     * skipped stay 0. For example, put([], 2, 40) gives [0, 0, 40].
     */
    private static int[] put(int[] a, int index, int value) {
        if (index >= a.length) {
            int[] b = new int[index + 1];
            System.arraycopy(a, 0, b, 0, a.length);
            a = b;
        }
        a[index] = value;
        return a;
    }
}

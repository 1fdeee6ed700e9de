/*
 * Builds the Java source text of one proxy class and writes its bytes in toBinary. The implemented
 * interfaces are the keys of sigs, sorted by name. Each distinct signature listed under them
 * becomes one forwarding method, built by method(). duplicates picks which interface the forwarded
 * call is cast to. Slashes in the package and interface names become dots.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The Java source of one SIO proxy class, <package>.proxy.<className>: it implements its
 * shareable interfaces and hands every call on to the object it was made for. A method that
 * several interfaces declare is written once and called through the first of them.
 */
public class SIOProxyClass {

    private String packageName;
    private String className;
    /**
     * Maps a signature to the interfaces that declare it; only the first of them is ever used.
     */
    private Map<String, Vector<String>> duplicates;
    /**
     * Maps an interface name to a Vector of its method signatures (name plus descriptor), which
     * are read back through casts.
     */
    private Hashtable<?, ?> sigs;

    public SIOProxyClass(String packageName, Vector<String> allSINames,
                         Map<String, Vector<String>> duplicates, String className, Hashtable<?, ?> sigs) {
        this.packageName = packageName;
        this.className = className;
        this.duplicates = duplicates;
        this.sigs = sigs;
    }

    public String getClassName() {
        return className;
    }

    public void toBinary(DataOutputStream out) throws IOException {
        Vector<String> names = new Vector<String>();
        for (Object o : sigs.keySet()) {
            names.addElement((String) o);
        }
        // Sorting makes the implements list and the order of methods independent of Hashtable
        // iteration order.
        Collections.sort(names);
        StringBuffer sb = new StringBuffer();
        sb.append("package " + packageName.replace('/', '.') + ".proxy;\n\n");
        sb.append("public class " + className + " implements ");
        for (int i = 0; i < names.size(); i++) {
            sb.append((i > 0 ? ", " : "") + names.elementAt(i).replace('/', '.'));
        }
        sb.append(" {\n\n    private javacard.framework.Shareable target;\n\n");
        sb.append("    public " + className + "(javacard.framework.Shareable target) {\n");
        sb.append("        this.target = target;\n    }\n");
        Vector<String> done = new Vector<String>();
        // done ensures each signature yields a single method. The first interface in sorted order
        // that lists it writes it, and later interfaces skip it.
        for (int i = 0; i < names.size(); i++) {
            Vector<?> v = (Vector<?>) sigs.get(names.elementAt(i));
            for (int j = 0; j < v.size(); j++) {
                String sig = (String) v.elementAt(j);
                if (done.contains(sig)) {
                    continue;
                }
                done.addElement(sig);
                String via = names.elementAt(i);
                // When duplicates has an entry for the signature, the call is cast to that entry's
                // first interface rather than the current one.
                if (duplicates.get(sig) != null) {
                    via = duplicates.get(sig).firstElement();
                }
                method(sb, sig, via);
            }
        }
        sb.append("}\n");
        // getBytes encodes the text in the platform default charset.
        out.write(sb.toString().getBytes());
    }

    /**
     * Splits the signature with MethodDescriptor and names the parameters param1, param2 and so
     * on, in order, in both the declaration and the forwarded call. A non-void return type puts
     * return before the call. For example, a two-parameter signature forwards as ((I)
     * target).name(param1, param2).
     */
    private static void method(StringBuffer sb, String sig, String via) {
        String desc = MethodDescriptor.getMethodDescriptorFromSignature(sig);
        String name = MethodDescriptor.getMethodNameFromSignature(sig);
        String ret = Names.getTypeStringInJavaStyle(MethodDescriptor.getReturnDescriptor(desc));
        String[] params = MethodDescriptor.getParamDescriptors(desc);
        StringBuffer decl = new StringBuffer();
        StringBuffer call = new StringBuffer();
        for (int i = 0; i < params.length; i++) {
            decl.append((i > 0 ? ", " : "") + Names.getTypeStringInJavaStyle(params[i]) + " param" + (i + 1));
            call.append((i > 0 ? ", " : "") + "param" + (i + 1));
        }
        sb.append("\n    public " + ret + " " + name + "(" + decl + ") {\n        ");
        sb.append(ret.equals("void") ? "" : "return ");
        sb.append("((" + via.replace('/', '.') + ") target)." + name + "(" + call + ");\n    }\n");
    }
}

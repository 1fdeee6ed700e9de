package com.sun.javacard.jcfile;

import com.sun.javacard.jcfile.constants.JcConstant;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The package-wide constant pool; equal entries are shared.
 */
public class JcConstantPool {
    private Vector<JcConstant> constants = new Vector<JcConstant>();
    private Hashtable<String, JcConstant> byKey = new Hashtable<String, JcConstant>();

    /** Returns the pooled entry equal to c, adding c when there is none. */
    public JcConstant add(JcConstant c) {
        JcConstant old = byKey.get(c.getKey());
        if (old != null) {
            return old;
        }
        c.setIndex(constants.size());
        constants.addElement(c);
        byKey.put(c.getKey(), c);
        return c;
    }

    public JcConstant[] getConstants() {
        JcConstant[] r = new JcConstant[constants.size()];
        constants.copyInto(r);
        return r;
    }
}

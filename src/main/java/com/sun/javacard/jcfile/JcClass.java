/*
 * Holds one class or interface. The name, superclass name and flags are fixed at construction. The
 * token, the interface lists, fields, methods, both method tables and the implemented-interface
 * records are public fields set by other code and read back through the ClassDefinition getters.
 * Every collection starts empty rather than null, so the getters return empty arrays until
 * something is set. Lookups by name and descriptor scan linearly and return the first match or
 * null.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.ClassDefinition;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * A class or interface of the converted package. Flags are those of the class file; shareable
 * is set when javacard/framework/Shareable is among the interfaces, direct or inherited.
 */
public class JcClass implements ClassDefinition {
    private String name;
    private String superName;
    private int flags;
    /**
     * Stays -1 until a token is assigned.
     */
    public int token = -1;
    public boolean shareable = false;
    public boolean remote = false;
    public String[] interfaces = new String[0];
    public String[] allInterfaces = new String[0];
    public String[] publicInterfaces = new String[0];
    public Vector<JcField> fields = new Vector<JcField>();
    public Vector<JcMethod> methods = new Vector<JcMethod>();
    public JcMethodTable publicTable = new JcMethodTable(new JcMethod[0]);
    public JcMethodTable packageTable = new JcMethodTable(new JcMethod[0]);
    public JcImplementedInterfaceInfo[] interfaceInfos = new JcImplementedInterfaceInfo[0];

    public JcClass(String name, String superName, int flags) {
        this.name = name;
        this.superName = superName;
        this.flags = flags;
    }

    public String getClassName() {
        return name;
    }

    public String getSuperClassName() {
        return superName;
    }

    public int getAccessFlags() {
        return flags;
    }

    /**
     * Checks the class-file flags with java.lang.reflect.Modifier: ACC_PUBLIC is 0x0001 and
     * ACC_INTERFACE is 0x0200.
     */
    public boolean isPublic() {
        return Modifier.isPublic(flags);
    }

    public boolean isInterfaceType() {
        return Modifier.isInterface(flags);
    }

    /**
     * Returns the shareable field as it was set; nothing here computes it from the interfaces.
     */
    public boolean isShareableType() {
        return shareable;
    }

    /** Direct and inherited superinterfaces. */
    public String[] getSuperInterfaces() {
        return allInterfaces;
    }

    /** The public ones among getSuperInterfaces. */
    public String[] getPublicSuperInterfaces() {
        return publicInterfaces;
    }

    public JcImplementedInterfaceInfo[] getImplementedInterfaceInfos() {
        return interfaceInfos;
    }

    /**
     * Copies the vector into a new array on every call. The JcMethod objects themselves are
     * shared, not copied.
     */
    public JcMethod[] getMethods() {
        JcMethod[] r = new JcMethod[methods.size()];
        methods.copyInto(r);
        return r;
    }

    /**
     * Both name and descriptor must match, because overloads share a name. Returns null when no
     * method matches.
     */
    public JcMethod getMethod(String mname, String desc) {
        for (JcMethod m : methods) {
            if (m.getMethodName().equals(mname) && m.getMethodDescriptor().equals(desc)) {
                return m;
            }
        }
        return null;
    }

    public JcField[] getFields() {
        JcField[] r = new JcField[fields.size()];
        fields.copyInto(r);
        return r;
    }

    /**
     * Matches on both name and descriptor and returns the first field that fits, or null.
     */
    public JcField getField(String fname, String desc) {
        for (JcField f : fields) {
            if (f.getFieldName().equals(fname) && f.getFieldDescriptor().equals(desc)) {
                return f;
            }
        }
        return null;
    }

    public JcMethodTable getPublicMethodTable() {
        return publicTable;
    }

    public JcMethodTable getPackageMethodTable() {
        return packageTable;
    }
}

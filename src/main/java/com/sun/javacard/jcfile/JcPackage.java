/*
 * Gathers a converted package. Its name and constant pool are fixed, while the other fields are
 * public and set by other code. Method and field lookups first find the class through getClass,
 * which scans classes in order, so a missing class makes them return null.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.converter.AppletProfile;

import java.util.Vector;

/**
 * The converted package: its identity, imports (package token = place in the list), applets,
 * constant pool and classes.
 */
public class JcPackage {
    private String name;
    public byte[] aid;
    public int majorVersion;
    public int minorVersion;
    public boolean usesIntegers = false;
    public Vector<JcImport> imports = new Vector<JcImport>();
    public AppletProfile[] applets = new AppletProfile[0];
    public Vector<JcClass> classes = new Vector<JcClass>();
    /**
     * Created once together with the package; getConstantPool always returns this same instance.
     */
    private JcConstantPool pool = new JcConstantPool();

    public JcPackage(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return name;
    }

    public JcConstantPool getConstantPool() {
        return pool;
    }

    /**
     * A new array copied from the vector; the JcClass objects in it are shared.
     */
    public JcClass[] getClasses() {
        JcClass[] r = new JcClass[classes.size()];
        classes.copyInto(r);
        return r;
    }

    public JcClass getClass(String cname) {
        for (JcClass c : classes) {
            if (c.getClassName().equals(cname)) {
                return c;
            }
        }
        return null;
    }

    public JcMethod getMethod(String cname, String mname, String desc) {
        JcClass c = getClass(cname);
        return c == null ? null : c.getMethod(mname, desc);
    }

    public JcField getField(String cname, String fname, String desc) {
        JcClass c = getClass(cname);
        return c == null ? null : c.getField(fname, desc);
    }

    /** The package token of an imported package, or -1. */
    public int getImportToken(String pkg) {
        // Linear search by package name. The index found is the package token, so reordering
        // imports changes the tokens of the imports that move. Returns -1 when the package is not
        // imported.
        for (int i = 0; i < imports.size(); i++) {
            if (imports.elementAt(i).packageName.equals(pkg)) {
                return i;
            }
        }
        return -1;
    }
}

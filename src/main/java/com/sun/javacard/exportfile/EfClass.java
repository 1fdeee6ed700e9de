package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.ClassDefinition;

/**
 * The converter's view of an exported class, with lookups by name and descriptor.
 */
public class EfClass implements ClassDefinition {

    private com.sun.javacard.offcardverifier.exportfile.EfClass c;

    private EfMethod[] methods;

    private EfField[] fields;

    EfClass(com.sun.javacard.offcardverifier.exportfile.EfClass c) {
        this.c = c;
        methods = new EfMethod[c.methods.length];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new EfMethod(c.methods[i]);
        }
        fields = new EfField[c.fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EfField(c.fields[i]);
        }
    }

    public EfMethod getMethod(String name, String desc) {
        for (EfMethod m : methods) {
            if (m.getMethodName().equals(name) && m.getMethodDescriptor().equals(desc)) {
                return m;
            }
        }
        return null;
    }

    public EfField getField(String name, String desc) {
        for (int i = 0; i < fields.length; i++) {
            if (c.fields[i].name().equals(name) && c.fields[i].sig().equals(desc)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * The direct superclass, or null when the file lists none.
     */
    public String getSuperClassName() {
        String[] supers = c.superNames();
        return supers.length == 0 ? null : supers[0];
    }

    /**
     * The file lists every superclass, so the manager is not needed.
     */
    public String getSuperClassName(ExportFileManager manager) {
        return getSuperClassName();
    }

    /**
     * All superclasses, nearest first.
     */
    public String[] getSuperClassNames() {
        return c.superNames();
    }

    /**
     * All superinterfaces.
     */
    public String[] getInterfaceNames() {
        return c.interfaceNames();
    }

    public boolean isInterfaceType() {
        return c.isInterface();
    }

    public int getToken() {
        return c.token;
    }

    public EfMethod[] getMethods() {
        return methods;
    }
}

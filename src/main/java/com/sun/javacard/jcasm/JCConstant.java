package com.sun.javacard.jcasm;

/**
 * A constant pool entry. kind: the tag of the CAP format (1 classRef ... 6 staticMethodRef);
 * classRef: a/b/C or a/b/C@p.c; name and desc are null for a class.
 */
public class JCConstant {

    public static final String[] KINDS = { null, "classRef", "instanceFieldRef",
        "virtualMethodRef", "superMethodRef", "staticFieldRef", "staticMethodRef" };

    public int kind;
    public String classRef;
    public String name;
    public String desc;
    public int token;

    public JCConstant(int kind, String classRef, String name, String desc, int token) {
        this.kind = kind;
        this.classRef = classRef;
        this.name = name;
        this.desc = desc;
        this.token = token;
    }
}

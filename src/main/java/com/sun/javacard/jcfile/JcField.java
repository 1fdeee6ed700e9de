package com.sun.javacard.jcfile;

/**
 * A field; token is -1 where none is assigned. value is the constant of a compile-time constant
 * (isConstant) or the initial value of a static field: an Integer, or an int[] for an array.
 */
public class JcField {
    private String name;
    private String descriptor;
    private int flags;
    public int token = -1;
    public Object value = null;
    public boolean isConstant = false;

    public JcField(String name, String descriptor, int flags) {
        this.name = name;
        this.descriptor = descriptor;
        this.flags = flags;
    }

    public String getFieldName() {
        return name;
    }

    public String getFieldDescriptor() {
        return descriptor;
    }

    public int getAccessFlags() {
        return flags;
    }
}

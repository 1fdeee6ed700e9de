/*
 * Holds one field reference of the constant pool: its owning class name, field name, descriptor,
 * static flag and token, all set by the constructor, with only the class name changeable later;
 * getKey joins them so equal references can be shared.
 */
package com.sun.javacard.jcfile.constants;

/**
 * A static or instance field reference. token is the field token (-1 for an internal static field).
 */
public class JcConstantFieldRef extends JcConstant {
    private String className;
    private String fieldName;
    private String descriptor;
    private boolean isStatic;
    private int token;

    public JcConstantFieldRef(String className, String fieldName, String descriptor,
            boolean isStatic, int token) {
        this.className = className;
        this.fieldName = fieldName;
        this.descriptor = descriptor;
        this.isStatic = isStatic;
        this.token = token;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String s) {
        className = s;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public int getToken() {
        return token;
    }

    /**
     * Static and instance references with the same class, name and descriptor get different keys
     * through the prefix, e.g. staticfield a/B.x:S and field a/B.x:S; since the key includes
     * className, setClassName changes it.
     */
    public String getKey() {
        return (isStatic ? "staticfield " : "field ") + className + "." + fieldName + ":" + descriptor;
    }
}

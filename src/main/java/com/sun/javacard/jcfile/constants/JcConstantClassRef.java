package com.sun.javacard.jcfile.constants;

/**
 * A class or interface reference. className is "finally" for catch-all handlers.
 */
public class JcConstantClassRef extends JcConstant {
    private String className;
    private int token;

    /** token is the class token of an external class, else -1. */
    public JcConstantClassRef(String className, int token) {
        this.className = className;
        this.token = token;
    }

    public int getToken() {
        return token;
    }

    public String getClassName() {
        return className;
    }

    public String getKey() {
        return "class " + className;
    }
}

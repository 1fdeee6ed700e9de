package com.sun.javacard.jcfile.constants;

/**
 * A virtual or static method reference (constructors and private methods are static ones).
 * token is the method token (-1 for an internal static method).
 */
public class JcConstantMethodRef extends JcConstant {
    private String className;
    private String methodName;
    private String descriptor;
    private boolean isStatic;
    private int token;

    public JcConstantMethodRef(String className, String methodName, String descriptor,
            boolean isStatic, int token) {
        this.className = className;
        this.methodName = methodName;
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

    public String getMethodName() {
        return methodName;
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

    public String getKey() {
        return (isStatic ? "staticmethod " : "virtualmethod ") + className + "." + methodName + descriptor;
    }
}

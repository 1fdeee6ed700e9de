package com.sun.javacard.jcfile.constants;

/**
 * A super.m() reference; className is the class making the call, token the method's token.
 */
public class JcConstantSuperMethodRef extends JcConstantMethodRef {

    public JcConstantSuperMethodRef(String className, String methodName, String descriptor, int token) {
        super(className, methodName, descriptor, false, token);
    }

    public String getKey() {
        return "supermethod " + getClassName() + "." + getMethodName() + getDescriptor();
    }
}

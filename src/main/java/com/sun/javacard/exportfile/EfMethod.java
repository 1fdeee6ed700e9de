/*
 * Wraps the verifier's record of an exported method and exposes its name, descriptor, token and
 * access flags as a MethodDefinition.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.basicstructure.MethodDefinition;

/**
 * The converter's view of an exported method.
 */
public class EfMethod implements MethodDefinition {

    private com.sun.javacard.offcardverifier.exportfile.EfMethod m;

    EfMethod(com.sun.javacard.offcardverifier.exportfile.EfMethod m) {
        this.m = m;
    }

    public String getMethodName() {
        return m.name();
    }

    public String getMethodDescriptor() {
        return m.sig();
    }

    /**
     * The descriptor is appended straight after the name, so the name "foo" with the descriptor
     * "(S)V" gives "foo(S)V".
     */
    public String getMethodSignature() {
        return m.name() + m.sig();
    }

    public int getToken() {
        return m.token;
    }

    public int getAccessFlags() {
        return m.accessFlag;
    }
}

package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;

/**
 * A virtual method table: entry i is the method with token i (package table: token 0x80 | i),
 * defined in this class or inherited.
 */
public class JcMethodTable {
    private MethodDefinition[] methods;

    public JcMethodTable(MethodDefinition[] methods) {
        this.methods = methods;
    }

    public MethodDefinition[] getMethods() {
        return methods;
    }
}

package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;

/**
 * An interface a class implements: its methods in token order and, per method, the token of the
 * class's virtual method that implements it.
 */
public class JcImplementedInterfaceInfo {
    private String name;
    private MethodDefinition[] methods;
    private int[] indexes;

    public JcImplementedInterfaceInfo(String name, MethodDefinition[] methods, int[] indexes) {
        this.name = name;
        this.methods = methods;
        this.indexes = indexes;
    }

    public String getInterfaceName() {
        return name;
    }

    public MethodDefinition[] getInterfaceMethods() {
        return methods;
    }

    public int[] getIndexes() {
        return indexes;
    }
}

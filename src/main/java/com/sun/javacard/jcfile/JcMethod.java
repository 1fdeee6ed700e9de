/*
 * Describes one method. Its class, name, descriptor and flags are fixed at construction. The
 * token, stack and local sizes, code and handler table are public fields set afterwards. The
 * MethodDefinition getters return these values as stored.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * A method and its translated code. nargs and maxLocals are in card words (maxLocals without the
 * arguments); token is -1 where none is assigned.
 */
public class JcMethod implements MethodDefinition {
    private String className;
    private String name;
    private String descriptor;
    private int flags;
    public int token = -1;
    public int maxStack;
    public int nargs;
    public int maxLocals;
    /**
     * Stays null until code is assigned.
     */
    public JcInstruction code = null;
    /**
     * Empty, not null, for a method with no handlers.
     */
    public JcException[] exceptions = new JcException[0];

    public JcMethod(String className, String name, String descriptor, int flags) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
        this.flags = flags;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return name;
    }

    public String getMethodDescriptor() {
        return descriptor;
    }

    /**
     * The name followed by the descriptor. For example, "process" and
     * "(Ljavacard/framework/APDU;)V" give "process(Ljavacard/framework/APDU;)V".
     */
    public String getMethodSignature() {
        return name + descriptor;
    }

    public int getAccessFlags() {
        return flags;
    }

    public JcException[] getExceptions() {
        return exceptions;
    }

    public JcInstruction getCode() {
        return code;
    }
}

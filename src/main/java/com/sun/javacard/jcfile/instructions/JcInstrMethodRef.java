/*
 * Pairs an invoke mnemonic with the method reference it calls, at a fixed size of three bytes.
 */
package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantMethodRef;

/**
 * invokevirtual, invokespecial, invokestatic with a two-byte pool index.
 */
public class JcInstrMethodRef extends JcInstruction {
    private JcConstantMethodRef ref;

    public JcInstrMethodRef(String mnemonic, JcConstantMethodRef ref) {
        super(mnemonic);
        this.ref = ref;
    }

    public JcConstantMethodRef getMethodRef() {
        return ref;
    }

    /**
     * One opcode byte plus the two-byte pool index.
     */
    public int getSize() {
        return 3;
    }
}

package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;

/**
 * new, anewarray, checkcast, instanceof (operands: the atype byte of checkcast/instanceof) and
 * invokeinterface (operands: nargs, method token). The pool index takes two bytes.
 */
public class JcInstrClassRef extends JcInstruction {
    private JcConstantClassRef ref;

    public JcInstrClassRef(String mnemonic, JcConstantClassRef ref, int... operands) {
        super(mnemonic, operands);
        this.ref = ref;
    }

    public JcConstantClassRef getClassRef() {
        return ref;
    }

    public int getSize() {
        return 3 + operands.length;
    }
}

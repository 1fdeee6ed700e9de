package com.sun.javacard.jcfile.instructions;

/**
 * One card VM instruction of a method, in a linked list. operands are the immediate values in the
 * order of the instruction's format.
 */
public class JcInstruction {
    protected String mnemonic;
    protected int[] operands;
    protected int lineNumber = -1;
    protected JcInstruction next = null;

    public JcInstruction(String mnemonic, int... operands) {
        this.mnemonic = mnemonic;
        this.operands = operands;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public int[] getOperands() {
        return operands;
    }

    public int getSourceLineNumber() {
        return lineNumber;
    }

    public void setSourceLineNumber(int n) {
        lineNumber = n;
    }

    public JcInstruction getNextInstr() {
        return next;
    }

    public void setNextInstr(JcInstruction i) {
        next = i;
    }

    /** Encoded size of operand i in bytes. */
    public int getOperandSize(int i) {
        if (mnemonic.equals("iipush")) return 4;
        if (mnemonic.equals("sspush") || mnemonic.equals("sipush")
                || (i == 1 && mnemonic.endsWith("inc_w"))) return 2;
        return 1;
    }

    /** Encoded size in bytes. */
    public int getSize() {
        int n = 1;
        for (int i = 0; i < operands.length; i++) n += getOperandSize(i);
        return n;
    }
}

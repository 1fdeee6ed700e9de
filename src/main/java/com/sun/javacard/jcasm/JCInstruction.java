package com.sun.javacard.jcasm;

/**
 * One line of a method body: an instruction with its operands, and the label and source line
 * that go before it (either may be null / 0). pc and wide are set by the linker.
 */
public class JCInstruction {

    public String label;
    public int line;
    public String mnemonic;
    public String[] operands;
    public int lineInFile;
    public int pc;
    public boolean wide;

    public JCInstruction(String label, int line, String mnemonic, String[] operands, int lineInFile) {
        this.label = label;
        this.line = line;
        this.mnemonic = mnemonic;
        this.operands = operands;
        this.lineInFile = lineInFile;
    }
}

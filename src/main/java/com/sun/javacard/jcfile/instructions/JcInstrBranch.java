package com.sun.javacard.jcfile.instructions;

/**
 * A branch to one instruction (one-byte offset, two with the _w forms). For the switches, targets
 * holds the default first, then one target per case; operands are low and high (table) or the
 * keys (lookup).
 */
public class JcInstrBranch extends JcInstruction {
    private JcInstruction[] targets;

    public JcInstrBranch(String mnemonic, JcInstruction[] targets, int... operands) {
        super(mnemonic, operands);
        this.targets = targets;
    }

    public JcInstruction[] getTargets() {
        return targets;
    }

    public void setTargets(JcInstruction[] t) {
        targets = t;
    }

    public int getSize() {
        boolean isInt = mnemonic.charAt(0) == 'i';
        if (mnemonic.endsWith("tableswitch")) {
            return 3 + (isInt ? 8 : 4) + 2 * (targets.length - 1);
        }
        if (mnemonic.endsWith("lookupswitch")) {
            return 5 + (isInt ? 6 : 4) * (targets.length - 1);
        }
        return mnemonic.endsWith("_w") ? 3 : 2;
    }
}

package com.sun.javacard.offcardverifier;

/** slookupswitch and ilookupswitch: default, then match-offset pairs in increasing match order. */
public class InstrLookupSwitch extends Instr {

    public int dfl;
    public int[] matches;
    public int[] offsets;

    public InstrLookupSwitch(int opc) { super(opc); }

    public boolean isBackwardBranch() {
        for (int offset : offsets)
            if (offset < 0) return true;
        return dfl < 0;
    }
}

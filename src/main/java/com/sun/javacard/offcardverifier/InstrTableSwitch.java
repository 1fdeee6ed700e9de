package com.sun.javacard.offcardverifier;

public class InstrTableSwitch extends Instr {
    
    public int low;
    public int high;
    /** No. of entries are high-low+1.  */
    public int[] offsets;     
    public int dfl;
    
    public InstrTableSwitch (int opc) { 
	super(opc); 
    }
    
    /** Header length depends on the opcode; each entry takes 2 bytes. */
    public int length() { 
	// E.g. opcode 116 with low 0 and high 2 gives 11 + 3*2 = 17 bytes; another opcode gives 13.
	return (opcode == 116 ? 11 : 7) + (high - low + 1) * 2; 
    }
    
    public boolean isBackwardBranch() {
        for (int offset : offsets)
            if (offset < 0) return true;
        return dfl < 0;
    }
    
}

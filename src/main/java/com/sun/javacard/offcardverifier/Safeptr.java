package com.sun.javacard.offcardverifier;

/** The base class for all other safe pointers.  */
public class Safeptr {
    /** Component in which the data reside.  */
    byte[] componentData;
    /** Component name for error messages.  */
    String componentName;
    /** Offset within component.  */
    public int ofs;

    /** Constructor. Initialize safeptr to the beginning of the
        component.  */
    Safeptr(byte[] componentData, String componentName) {
        this.componentData = componentData;
        this.componentName = componentName;
        this.ofs = 0;
    }

    /** Constructor making a copy of p.  */
    Safeptr(Safeptr p) {
        componentData = p.componentData;
        componentName = p.componentName;
        ofs = p.ofs;
    }

    /** Constructor that creates a new Safeptr at offset newOfs.  */
    Safeptr(Safeptr p, int newOfs) {
        componentData = p.componentData;
        componentName = p.componentName;
        ofs = newOfs;
        // One past the end is allowed, so a pointer may sit at atComponentEnd; reads there still
        // fail.
        if (ofs < 0 || ofs > componentData.length)
            overflow(0);
    }


    /** unsigned u1 (= byte) */
    public int u1(int index) {
        // Each read checks its last byte against the length and throws VerifierError via overflow,
        // reporting the relative index.
        if (ofs + index >= componentData.length)
            overflow(index);
        return componentData[ofs+index] & 0xFF;
    }
    
    /** signed s1 (= byte) */
    public int s1(int index) {
        if (ofs + index >= componentData.length)
            overflow(index);
        return componentData[ofs+index];
    }

    public int u2(int index) {
        if (ofs + index + 1 >= componentData.length)
            overflow(index);
        // Big-endian: bytes 0x12 0x34 give 0x1234.
        return ((componentData[ofs+index] & 0xFF)<<8) | (componentData[ofs+index+1] & 0xFF);
    }
    
    public int s2(int index) {
        if (ofs + index + 1 >= componentData.length)
            overflow(index);
        // The high byte keeps its sign, so bytes 0xFF 0xFE give -2 here but 65534 from u2.
        return (componentData[ofs+index]<<8) | (componentData[ofs+index+1] & 0xFF);
    }
    
    public int s4(int index) {
        if (ofs + index + 3 >= componentData.length)
            overflow(index);
        return componentData[ofs+index]<<24
            | (componentData[ofs+index+1] & 0xFF) << 16
            | (componentData[ofs+index+2] & 0xFF) << 8
            | componentData[ofs+index+3] & 0xFF;	
    }
    
    
    /** Read nibble with index. */
    public int nibble(int index) {
        // Two nibbles per byte, high first: nibble(3) is the low four bits of byte 1.
        if ((index & 1) == 0) return u1(index >> 1) >> 4;
        else return u1(index >> 1) & 0xF;
    }
    
    /** Advance safeptr by given offset.  */
    public void advance(int ofs) {
        // Negative steps are allowed; the result must stay between 0 and the component length
        // inclusive.
        this.ofs += ofs;
        if (this.ofs < 0 || this.ofs > componentData.length)
            overflow(0);
    }

    /** Create new safeptr offset from the current safeptr.  */
    public Safeptr offset (int ofs) {
        return new Safeptr(this, this.ofs + ofs);
    }	    
    
    public boolean equals(Object that) {
        // Compares component contents byte by byte, not array identity, then the offset.
        if (!(that instanceof Safeptr)) return false;
        Safeptr thatptr = (Safeptr)that;
        if (thatptr.componentData.length != componentData.length) return false;
        for (int i=0;i<componentData.length;i++)
            if (thatptr.componentData[i] != componentData[i])
                return false;
        return thatptr.ofs == this.ofs;
    }

    public String toString() {
        return Messages.format("Safeptr.2", componentName, ofs);
    }

    private void overflow(int ofs) {
	throw new VerifierError("Safeptr.1", this.toString(), ofs);
    }	

    public int size() { return componentData.length; }
    /** True iff the safeptr points immediately behind the component.  */
    public boolean atComponentEnd() { return ofs == componentData.length; }
    /** Write one byte at given offset from current position. */
    public void write1(int offset, int nr) {
        // Writes go into the component array shared by every Safeptr copied from this one, so they
        // all see the change.
        if (ofs + offset >= componentData.length) overflow(offset);
        componentData[ofs + offset] = (byte) nr;
    }
    
    /** Write two bytes at given offset from current position. */
    public void write2(int offset, int nr) {
        if (ofs + offset + 1 >= componentData.length) overflow(offset);
        componentData[ofs + offset] = (byte) (nr >> 8);
        componentData[ofs + offset + 1] = (byte) nr;
    }
}

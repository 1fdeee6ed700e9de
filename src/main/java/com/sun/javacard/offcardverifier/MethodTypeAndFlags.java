package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfMethod;

public class MethodTypeAndFlags {
    /** Type information of the method (arguments and return type).  */
    public TypeMethod mty;
    /** Method flags (access, shareable, constructor).  */
    public int flags;
    /** Offset in the Method component, or -1 for external methods.  */
    public int offset;

    /** Constructor for methods described in the CAP file.  */
    public MethodTypeAndFlags (Safeptr sig, int flags, int offset) {
        // Flags and offset are stored as given, without checks.
        this.mty = TypeMethod.parseCap(sig);
        this.flags = flags;
        this.offset = offset;
    }

    /** Constructor for external methods.  */
    public MethodTypeAndFlags (EfMethod efmethod) {
        this.mty = TypeMethod.parseExport(efmethod.sig());
        this.flags = 0;
        // These four bits are copied unchanged; export bit 0x0400 is moved to 0x0040.
        if ((efmethod.accessFlag & 0x0001) != 0) flags |= 0x0001;
        if ((efmethod.accessFlag & 0x0004) != 0) flags |= 0x0004;
        if ((efmethod.accessFlag & 0x0008) != 0) flags |= 0x0008;
        if ((efmethod.accessFlag & 0x0010) != 0) flags |= 0x0010;
        if ((efmethod.accessFlag & 0x0400) != 0) flags |= 0x0040;
        // A method named "<init>" gets flag 0x0080 whatever its export flags say.
        if (efmethod.name().equals("<init>")) flags |= 0x0080;
        offset = -1;
    }
}

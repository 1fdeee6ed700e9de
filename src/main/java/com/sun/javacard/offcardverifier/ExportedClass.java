package com.sun.javacard.offcardverifier;

/** 
    <code>ExportedClass</code> is a safe pointer to an exported class entry.
    classOffset: Class offset into the component.
 */
class ExportedClass extends Safeptr {

    ExportedClass(Safeptr ptr) { super(ptr); }

    int classOffset()         { return u2(0); }
    int staticFieldCount()    { return u1(2); }
    int staticMethodCount()   { return u1(3); }
    int staticFieldOffset (int index)  { return u2(4+index*2); }
    /** Static method offsets follow the static field offsets. */
    int staticMethodOffset(int index)  { return u2(4+(staticFieldCount() + index) * 2); }

    /**
     * Layout is u2 class offset, u1 field count, u1 method count, then 2-byte offsets; e.g. 2
     * fields and 1 method give 10 bytes.
     */
    int length()              { return 4 + 2*(staticFieldCount() + staticMethodCount()); }

    void next()               { advance(length()); }
}

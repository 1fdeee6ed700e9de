/*
 * Reads implemented_interface_info entries in place; next skips 3 + count bytes, so an entry with
 * 4 method indices moves the cursor 7 bytes.
 */
package com.sun.javacard.offcardverifier;

/** implemented_interface_info: u2 interface, u1 count, u1 index[count]. */
public class ImplementedInterface extends Safeptr {

    ImplementedInterface(Safeptr p, int ofs) { super(p, ofs); }

    int interfaceRef()               { return u2(0); }
    public int count()               { return u1(2); }
    public int indexMethod(int j)    { return u1(3 + j); }
    int length()                     { return 3 + count(); }
    public void next()               { advance(length()); }
}

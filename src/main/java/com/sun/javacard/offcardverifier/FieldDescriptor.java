package com.sun.javacard.offcardverifier;

/**
 * field_descriptor_info: u1 token, u1 access_flags, 3-byte field_ref (static: u1 padding, u2 offset;
 * instance: u2 class_ref, u1 token), u2 type.
 */
public class FieldDescriptor extends Safeptr {

    FieldDescriptor(Safeptr p, int ofs) { super(p, ofs); }

    public int token()         { return u1(0); }
    public int flags()         { return u1(1); }
    boolean isStatic()         { return (flags() & 0x08) != 0; }
    /** A static final field of a primitive type: a constant, outside the static field image. */
    boolean isConstant()       { return (flags() & 0x18) == 0x18 && (type() & 0x8000) != 0; }
    public int staticRef()     { return u2(3); }
    int classRef()             { return u2(2); }
    public int type()          { return u2(5); }
    public int getDescOffset() { return ofs; }
}

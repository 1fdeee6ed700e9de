package com.sun.javacard.offcardverifier;

/**
 * method_descriptor_info: u1 token, u1 access_flags, u2 method_offset, u2 type_offset, u2
 * bytecode_count, u2 exception_handler_count, u2 exception_handler_index.
 */
public class MethodDescriptor extends Safeptr {

    MethodDescriptor(Safeptr p, int ofs) { super(p, ofs); }

    public int token()          { return u1(0); }
    public int flags()          { return u1(1); }
    public int methodOffset()   { return u2(2); }
    public int typeOffset()     { return u2(4); }
    int bytecodeCount()         { return u2(6); }
    int handlerCount()          { return u2(8); }
    int handlerIndex()          { return u2(10); }
    public int getDescOffset()  { return ofs; }
    boolean isStatic()          { return (flags() & 0x08) != 0; }
    boolean isAbstract()        { return (flags() & 0x40) != 0; }
    boolean isInit()            { return (flags() & 0x80) != 0; }

    TypeMethod type() { return TypeMethod.parseCap(Cap.TypeDescr.at(typeOffset())); }

    /** The method with code at the given offset of the Method component, or null. */
    static MethodDescriptor findByOffset(int offset) {
        ClassDescriptor cd = ClassDescriptor.getClassDescForMethodLoc(offset);
        if (cd == null) return null;
        for (int i = 0; i < cd.methodCount(); i++) {
            MethodDescriptor md = cd.method(i);
            if (md.methodOffset() == offset) return md;
        }
        return null;
    }
}

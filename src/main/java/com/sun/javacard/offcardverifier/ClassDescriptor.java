package com.sun.javacard.offcardverifier;

/**
 * class_descriptor_info: u1 token, u1 access_flags, u2 this_class_ref, u1 interface_count, u2
 * field_count, u2 method_count, u2 interfaces[], field_descriptor_info[] (7 bytes),
 * method_descriptor_info[] (12 bytes).
 */
public class ClassDescriptor extends Safeptr {

    ClassDescriptor(Safeptr p, int ofs) { super(p, ofs); }

    public int token()            { return u1(0); }
    public int flags()            { return u1(1); }
    public int thisClass()        { return u2(2); }
    public int interfaceCount()   { return u1(4); }
    public int fieldCount()       { return u2(5); }
    public int methodCount()      { return u2(7); }
    public int interfaceRef(int i) { return u2(9 + 2 * i); }
    boolean isInterface()         { return (flags() & 0x40) != 0; }

    public FieldDescriptor field(int i) {
        return new FieldDescriptor(this, ofs + 9 + 2 * interfaceCount() + 7 * i);
    }

    public MethodDescriptor method(int i) {
        return new MethodDescriptor(this, ofs + 9 + 2 * interfaceCount() + 7 * fieldCount() + 12 * i);
    }

    int length() { return 9 + 2 * interfaceCount() + 7 * fieldCount() + 12 * methodCount(); }

    public void next() { advance(length()); }

    /** The class whose method table holds a method with code at methodOffset, or null. */
    public static ClassDescriptor getClassDescForMethodLoc(int methodOffset) {
        if (methodOffset == 0) return null;
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next())
            for (int i = 0; i < cd.methodCount(); i++)
                if (cd.method(i).methodOffset() == methodOffset) return cd;
        return null;
    }

    /** The descriptor of the class or interface at classref in the Class component, or null. */
    public static ClassDescriptor find(int classref) {
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next())
            if (cd.thisClass() == classref) return cd;
        return null;
    }
}

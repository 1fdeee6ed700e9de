package com.sun.javacard.offcardverifier;

/**
 * class_info of the Class component: u1 flags|interface_count, u2 super_class_ref, u1
 * declared_instance_size, u1 first_reference_token, u1 reference_count, u1 public_method_table_base,
 * u1 public_method_table_count, u1 package_method_table_base, u1 package_method_table_count, u2
 * public and package tables, implemented_interface_info[], and for ACC_REMOTE (2.2) the
 * remote_interface_info. An interface_info shares the first byte.
 */
public class ClassInfo extends Safeptr {

    static final int ACC_INTERFACE = 0x8;
    static final int ACC_SHAREABLE = 0x4;
    static final int ACC_REMOTE = 0x2;

    ClassInfo(Safeptr p, int ofs) { super(p, ofs); }

    int flags()             { return u1(0) >> 4; }
    int interfaceCount()    { return u1(0) & 0xF; }
    boolean isInterface()   { return (flags() & ACC_INTERFACE) != 0; }
    public int superclass() { return u2(1); }
    int publicBase()        { return u1(6); }
    int publicCount()       { return u1(7); }
    int packageBase()       { return u1(8); }
    int packageCount()      { return u1(9); }
    int publicMethod(int i) { return u2(10 + 2 * i); }
    int packageMethod(int i) { return u2(10 + 2 * (publicCount() + i)); }
    /** For an interface: its i-th superinterface. */
    int superInterface(int i) { return u2(1 + 2 * i); }

    public ImplementedInterface firstImplementedInterface() {
        return new ImplementedInterface(this, ofs + 10 + 2 * (publicCount() + packageCount()));
    }

    /** Length of the entry, interface_info or class_info. */
    int length() {
        boolean remote = (flags() & ACC_REMOTE) != 0 && Cap.capMinorVersion >= 2;
        if (isInterface()) {
            int n = 1 + 2 * interfaceCount();
            return remote ? n + 1 + u1(n) : n;
        }
        ImplementedInterface ii = firstImplementedInterface();
        for (int i = 0; i < interfaceCount(); i++) ii.next();
        int n = ii.ofs - ofs;
        if (remote) {
            n += 1 + 5 * u1(n);
            n += 1 + u1(n);
            n += 1 + u1(n);
            n += 1 + 2 * u1(n);
        }
        return n;
    }

    void next() { advance(length()); }
}

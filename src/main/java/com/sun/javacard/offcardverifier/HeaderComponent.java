package com.sun.javacard.offcardverifier;

/**
 * Header component: u4 magic 0xDECAFFED, u1 minor, u1 major, u1 flags (ACC_INT 1, ACC_EXPORT 2,
 * ACC_APPLET 4), package_info, and in 2.2 package_name_info (u1 length, name).
 */
public class HeaderComponent extends Safeptr {

    private boolean intsUsed = false;

    HeaderComponent(byte[] data) { super(data, "Header"); }

    int minorVersion() { return u1(4); }
    int majorVersion() { return u1(5); }
    int flags()        { return u1(6); }

    public PackageInfo thisPackage() { return new PackageInfo(this, 7); }

    /** Records that the package uses the int type. */
    void useInts() { intsUsed = true; }

    void verify() {
        if (s4(0) != 0xDECAFFED)
            throw new VerifierError("Header.1", Integer.toHexString(s4(0)));
        if (majorVersion() != 2 || minorVersion() < 1 || minorVersion() > 2)
            throw new VerifierError("Header.2", majorVersion(), minorVersion());
        if ((flags() & ~7) != 0)
            throw new VerifierError("Header.3", flags());
        if (((flags() & 2) != 0) != (Cap.Export != null))
            throw new VerifierError("Header.4");
        if (((flags() & 4) != 0) != (Cap.Applet != null))
            throw new VerifierError("Header.5");
        PackageInfo p = thisPackage();
        p.verify();
        int end = 7 + p.length();
        if (minorVersion() >= 2)
            end += 1 + u1(end);
        if (end != size())
            throw new VerifierError("Header.6", size(), end);
    }

    /** ACC_INT must be set if and only if the package uses ints. */
    void checkIntFlag() {
        if (intsUsed && (flags() & 1) == 0)
            throw new VerifierError("Header.7");
        if (!intsUsed && (flags() & 1) != 0)
            VerifierError.warning("Header.8");
    }
}

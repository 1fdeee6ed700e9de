/*
 * Reads one package_info entry in place; next moves the pointer past the entry, so one object can
 * step through a list of them, and verify checks the AID length.
 */
package com.sun.javacard.offcardverifier;

/** A package_info entry: u1 minor, u1 major, u1 AID_length, AID. */
public class PackageInfo extends Safeptr {

    PackageInfo(Safeptr p, int ofs) { super(p, ofs); }

    public int minorVersion() { return u1(0); }
    public int majorVersion() { return u1(1); }
    int aidLength()           { return u1(2); }

    byte[] aid() {
        byte[] aid = new byte[aidLength()];
        for (int i = 0; i < aid.length; i++) aid[i] = (byte) u1(3 + i);
        return aid;
    }

    /**
     * A 7-byte AID gives an entry of 10 bytes.
     */
    int length() { return 3 + aidLength(); }

    void next() { advance(length()); }

    /** AIDs have 5 to 16 bytes. */
    void verify() {
        if (aidLength() < 5 || aidLength() > 16)
            throw new VerifierError("AID.1", AID.prettyForHex(this), aidLength());
        u1(length() - 1);
    }
}

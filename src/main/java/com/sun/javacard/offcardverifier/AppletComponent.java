/*
 * Views the Applet component's bytes and walks its applet entries with one AppletInfo cursor,
 * which starts at offset 1 after the count byte and moves on by each entry's length. Lookups
 * compare each entry's install method offset with method descriptors found through the Descriptor
 * component. verify() checks every entry against the header's package AID, the method table and
 * the class hierarchy in Classref, then requires the cursor to end exactly at the component end.
 */
package com.sun.javacard.offcardverifier;

/** Applet component: u1 count, {u1 AID_length, AID, u2 install_method_offset}[]. */
public class AppletComponent extends Safeptr {

    AppletComponent(byte[] data) { super(data, "Applet"); }

    int count() { return u1(0); }

    /**
     * Entries start after the u1 count, and next() moves the returned cursor in place, so each
     * caller gets its own.
     */
    AppletInfo first() { return new AppletInfo(this, 1); }

    public boolean isInstallMethod(MethodDescriptor md) {
        AppletInfo a = first();
        for (int i = 0; i < count(); i++, a.next())
            if (a.installMethodOffset() == md.methodOffset()) return true;
        return false;
    }

    public boolean isAppletClass(ClassDescriptor cd) { return getAppletInfoForClass(cd) != null; }

    public AppletInfo getAppletInfoForClass(ClassDescriptor cd) {
        AppletInfo a = first();
        for (int i = 0; i < count(); i++, a.next()) {
            ClassDescriptor c = ClassDescriptor.getClassDescForMethodLoc(a.installMethodOffset());
            // A copy at a.ofs is returned so the caller does not hold the loop's cursor.
            if (c != null && c.thisClass() == cd.thisClass()) return new AppletInfo(a, a.ofs);
        }
        return null;
    }

    /**
     * Each applet has a 5 to 16 byte AID with the package's RID, and its install method is a
     * static install(byte[],short,byte) of a subclass of javacard.framework.Applet.
     */
    void verify() {
        byte[] pkg = Cap.Header.thisPackage().aid();
        AppletInfo a = first();
        java.util.Vector seen = new java.util.Vector();
        for (int i = 0; i < count(); i++, a.next()) {
            byte[] aid = a.aid();
            String pretty = AID.prettyForHex(aid);
            if (aid.length < 5 || aid.length > 16)
                throw new VerifierError("AID.1", pretty, aid.length);
            // Only the first 5 bytes, the RID, are compared with the package AID; the length check
            // above makes aid[0..4] readable.
            for (int j = 0; j < 5; j++)
                if (aid[j] != pkg[j]) throw new VerifierError("Applet.1", pretty);
            // Duplicates are found by the formatted AID string, which stays in seen for the whole
            // loop.
            if (seen.contains(pretty))
                throw new VerifierError("Applet.2", pretty);
            seen.add(pretty);
            MethodDescriptor md = MethodDescriptor.findByOffset(a.installMethodOffset());
            if (md == null)
                throw new VerifierError("Applet.3", pretty, a.installMethodOffset());
            TypeMethod install = new TypeMethod(Type.ByteArray, Type.Short, Type.Byte, Type.Void);
            if (!md.isStatic() || md.isAbstract() || !install.equals(md.type()))
                throw new VerifierError("Applet.4", pretty, a.installMethodOffset());
            int cls = ClassDescriptor.getClassDescForMethodLoc(md.methodOffset()).thisClass();
            if (!Classref.isSubclass(cls, Classref.refForName("javacard/framework/Applet")))
                throw new VerifierError("Applet.5", pretty, Classref.pretty(cls));
        }
        // After count entries the cursor must sit at the component end; e.g. a count of 1 with a
        // 7-byte AID puts it at 1 + 3 + 7 = 11, so any trailing byte in a larger component fails
        // here.
        if (!a.atComponentEnd())
            throw new VerifierError("Applet.6", size(), a.ofs);
    }
}

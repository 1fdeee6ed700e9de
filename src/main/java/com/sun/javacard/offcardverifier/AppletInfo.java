package com.sun.javacard.offcardverifier;

/** An applet entry of the Applet component: u1 AID_length, AID, u2 install_method_offset. */
public class AppletInfo extends Safeptr {

    AppletInfo(Safeptr p, int ofs) { super(p, ofs); }

    int aidLength()          { return u1(0); }
    int installMethodOffset() { return u2(1 + aidLength()); }

    byte[] aid() {
        byte[] aid = new byte[aidLength()];
        for (int i = 0; i < aid.length; i++) aid[i] = (byte) u1(1 + i);
        return aid;
    }

    int length() { return 3 + aidLength(); }

    void next() { advance(length()); }
}

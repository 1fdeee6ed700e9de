/*
 * Formats an applet's or package's AID as hex bytes joined by colons.
 */
package com.sun.javacard.offcardverifier;

/** Printing of AIDs as colon-separated hex bytes, e.g. 0xa0:0x0:0x0:0x0:0x62. */
public class AID {

    public static String prettyForHex(AppletInfo a) { return prettyForHex(a.aid()); }

    public static String prettyForHex(PackageInfo p) { return prettyForHex(p.aid()); }

    /**
     * Masking with 0xFF makes each byte unsigned, so -96 prints as 0xa0; bytes are not zero-padded
     * and an empty array gives an empty string.
     */
    static String prettyForHex(byte[] aid) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < aid.length; i++) {
            if (i > 0) s.append(':');
            s.append("0x").append(Integer.toHexString(aid[i] & 0xFF));
        }
        return s.toString();
    }
}

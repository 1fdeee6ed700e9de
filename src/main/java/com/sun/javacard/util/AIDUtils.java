package com.sun.javacard.util;

/**
 * Converts AIDs between the module form //aid/RID/PIX and the converter's form.
 */
public class AIDUtils {

    /**
     * //aid/A000000062/0301 gives 0xA0:0x0:0x0:0x0:0x62:0x3:0x1. An AID not in that form, or
     * with an odd number of digits, throws IllegalArgumentException.
     */
    public static String getAsPrintableHex(String aid) {
        String rid = StringUtils.getRIDFromAID(aid);
        if (rid == null) {
            throw new IllegalArgumentException(aid);
        }
        String rest = aid.substring("//aid/".length() + rid.length());
        String hex = rid + (rest.startsWith("/") ? rest.substring(1) : rest);
        if (rid.length() != 10 || hex.length() % 2 != 0 || hex.length() > 32) {
            throw new IllegalArgumentException(aid);
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                result.append(':');
            }
            result.append("0x").append(Integer.toHexString(Integer.parseInt(hex.substring(i, i + 2), 16)).toUpperCase());
        }
        return result.toString();
    }
}

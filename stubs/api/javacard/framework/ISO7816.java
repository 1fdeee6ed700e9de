// Stand-in for the card platform's javacard.framework.ISO7816 (a few ISO 7816-4 constants).
package javacard.framework;

public interface ISO7816 {
    public static final byte OFFSET_CLA = 0;
    public static final byte OFFSET_INS = 1;
    public static final byte OFFSET_P1 = 2;
    public static final byte OFFSET_P2 = 3;
    public static final byte OFFSET_LC = 4;
    public static final byte OFFSET_CDATA = 5;
    public static final byte CLA_ISO7816 = 0;
    public static final byte INS_SELECT = (byte) 0xA4;
    public static final short SW_NO_ERROR = (short) 0x9000;
    public static final short SW_WRONG_LENGTH = 0x6700;
    public static final short SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    public static final short SW_WRONG_DATA = 0x6A80;
    public static final short SW_INS_NOT_SUPPORTED = 0x6D00;
    public static final short SW_CLA_NOT_SUPPORTED = 0x6E00;
    public static final short SW_UNKNOWN = 0x6F00;
}

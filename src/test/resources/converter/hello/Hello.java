package hello;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class Hello extends Applet implements Counter {
    public static final byte INS_COUNT = 0x10;
    public short count;
    private byte[] data;
    static byte[] table = { 1, 2, 3 };
    protected static short calls = 7;

    protected Hello() {
        data = new byte[8];
        register();
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new Hello();
    }

    public static short sum(byte[] buf, short off, short len) {
        short s = 0;
        for (short i = 0; i < len; i++) {
            s += buf[(short) (off + i)];
        }
        return s;
    }

    public short next() {
        return ++count;
    }

    void reset() {
        count = 0;
    }

    public void process(APDU apdu) {
        byte[] buf = apdu.getBuffer();
        switch (buf[ISO7816.OFFSET_INS]) {
        case INS_COUNT:
            try {
                Util.setShort(buf, (short) 0, next());
            } catch (ISOException e) {
                reset();
            }
            apdu.setOutgoingAndSend((short) 0, (short) 2);
            return;
        case 0x20:
            buf[0] = (byte) sum(buf, ISO7816.OFFSET_CDATA, apdu.setIncomingAndReceive());
            calls++;
            return;
        default:
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}

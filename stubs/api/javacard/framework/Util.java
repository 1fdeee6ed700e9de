// Stand-in for the card platform's javacard.framework.Util.
package javacard.framework;

public class Util {
    public static final short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        // Copies forward, not atomically; Java Card copies atomically and handles overlapping
        // ranges.
        for (short i = 0; i < length; i++) {
            dest[(short) (destOff + i)] = src[(short) (srcOff + i)];
        }
        return (short) (destOff + length);
    }

    public static final short makeShort(byte b1, byte b2) {
        return (short) ((b1 << 8) | (b2 & 0xFF));
    }

    public static final short getShort(byte[] bArray, short bOff) {
        return makeShort(bArray[bOff], bArray[(short) (bOff + 1)]);
    }

    public static final short setShort(byte[] bArray, short bOff, short sValue) {
        bArray[bOff] = (byte) (sValue >> 8);
        bArray[(short) (bOff + 1)] = (byte) sValue;
        return (short) (bOff + 2);
    }
}

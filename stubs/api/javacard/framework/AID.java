// Stand-in for the card platform's javacard.framework.AID.
package javacard.framework;

public final class AID {
    private byte[] theAID;

    public AID(byte[] bArray, short offset, byte length) {
        // No 5-to-16 length check, unlike Java Card.
        theAID = new byte[length];
        Util.arrayCopy(bArray, offset, theAID, (short) 0, length);
    }

    public byte getBytes(byte[] dest, short offset) {
        Util.arrayCopy(theAID, (short) 0, dest, offset, (short) theAID.length);
        return (byte) theAID.length;
    }
}

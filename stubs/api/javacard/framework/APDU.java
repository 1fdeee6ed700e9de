// Stand-in for the card platform's javacard.framework.APDU: a buffer and the lengths of a command.
package javacard.framework;

public final class APDU {
    private byte[] buffer = new byte[261];
    private short outgoing;

    public byte[] getBuffer() {
        return buffer;
    }

    public short setIncomingAndReceive() {
        return (short) (buffer[ISO7816.OFFSET_LC] & 0xFF);
    }

    public void setOutgoingAndSend(short bOff, short len) {
        outgoing = len;
    }
}

// Stand-in for the card platform's javacard.framework.Applet.
package javacard.framework;

public abstract class Applet {
    protected Applet() {
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) throws ISOException {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }

    public abstract void process(APDU apdu) throws ISOException;

    public boolean select() {
        return true;
    }

    public void deselect() {
    }

    public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
        return null;
    }

    /**
     * Does nothing here; Java Card registers the instance with the runtime environment.
     */
    protected final void register() {
    }

    protected final void register(byte[] bArray, short bOffset, byte bLength) {
    }

    protected final boolean selectingApplet() {
        return false;
    }
}

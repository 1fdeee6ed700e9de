// Stand-in for the card platform's javacard.framework.ISOException: the reason is the status word.
package javacard.framework;

public class ISOException extends CardRuntimeException {
    public ISOException(short sw) {
        super(sw);
    }

    public static void throwIt(short sw) {
        throw new ISOException(sw);
    }
}

// Stand-in for the card platform's javacard.framework.CardRuntimeException.
package javacard.framework;

/**
 * Lacks Java Card's static throwIt(short) method.
 */
public class CardRuntimeException extends RuntimeException {
    private short reason;

    public CardRuntimeException(short reason) {
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }

    public void setReason(short reason) {
        this.reason = reason;
    }
}

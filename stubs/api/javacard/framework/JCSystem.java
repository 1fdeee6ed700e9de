// Stand-in for the card platform's javacard.framework.JCSystem.
package javacard.framework;

public final class JCSystem {
    public static final byte CLEAR_ON_RESET = 1;
    public static final byte CLEAR_ON_DESELECT = 2;

    public static byte[] makeTransientByteArray(short length, byte event) {
        // Never cleared here, unlike Java Card transient arrays.
        return new byte[length];
    }

    public static void beginTransaction() {
    }

    public static void commitTransaction() {
    }
}

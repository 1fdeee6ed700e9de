/*
 * Applet registered on install whose credit adds to the balance field and returns the new total;
 * the short sum wraps past 32767, and process ignores every command.
 */
package app.server;

import app.bank.Bank;
import javacard.framework.APDU;
import javacard.framework.Applet;

/** Implements a shareable interface of another package. */
public class Server extends Applet implements Bank {
    private short balance;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new Server().register();
    }

    public short credit(short v) {
        balance += v;
        return balance;
    }

    public void process(APDU apdu) {
    }
}

/*
 * Registers itself on install and, on each command, credits 1 through the Bank field whenever that
 * field is not null.
 */
package app.client;

import app.bank.Bank;
import javacard.framework.APDU;
import javacard.framework.Applet;

/** Calls a shareable interface of another package. */
public class Client extends Applet {
    private Bank bank;

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new Client().register();
    }

    public void process(APDU apdu) {
        if (bank != null) {
            bank.credit((short) 1);
        }
    }
}

/*
 * Shareable interface that Client calls and Server implements, across packages.
 */
package app.bank;

import javacard.framework.Shareable;

public interface Bank extends Shareable {
    short LIMIT = 100;

    short credit(short v);
}

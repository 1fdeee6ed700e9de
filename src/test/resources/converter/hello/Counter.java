/*
 * Shareable interface with one method; Hello implements it by incrementing count.
 */
package hello;

import javacard.framework.Shareable;

public interface Counter extends Shareable {
    short next();
}

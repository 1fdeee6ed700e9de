/*
 * Class with a single long instance field and no methods.
 */
package longs;

public class Longs {
    long total;
}

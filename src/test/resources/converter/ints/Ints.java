/*
 * Multiplies in int then shifts right 4: mul(16, 3) gives 3.
 */
package ints;

public class Ints {
    public static short mul(short a, short b) {
        int x = a * b;
        return (short) (x >> 4);
    }
}

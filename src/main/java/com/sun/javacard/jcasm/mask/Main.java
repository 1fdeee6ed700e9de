package com.sun.javacard.jcasm.mask;

/**
 * Mask generator settings read by the assembler.
 */
public class Main {

    // true: addresses are 32 bits wide
    public static boolean FLAG_32_BIT = false;
}

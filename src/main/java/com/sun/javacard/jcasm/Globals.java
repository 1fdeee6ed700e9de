package com.sun.javacard.jcasm;

/**
 * Assembler state shared by the parser, the linker and the CAP writer.
 */
public class Globals {

    public static int errors = 0;
    public static int warnings = 0;

    // 1 = CAP generation
    public static int mode = 0;

    // Debug component bytes before the offset fix-up, or null
    public static byte[] outputDebugData = null;
}

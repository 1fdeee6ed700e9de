/*
 * Checks that the CAP verifier rejects altered bytecode with the expected message, building a
 * fresh CAP for each alteration so that earlier changes never carry over.
 */
package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CAP verifier's bytecode verification, on CAPs with single bytes of a method altered. */
public class AbstrInterpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The error after setting, at the first opcode given in that method, the values given. */
    private static String alter(String sig, boolean init, int opcode, int... values) throws Exception {
        // find first asserts that the unaltered CAP verifies, then set overwrites bytes starting
        // at the located opcode itself, so values[0] replaces the opcode and the remaining values
        // replace its operands.
        HelloCap cap = new HelloCap();
        return cap.set("Method", cap.find(sig, init, opcode), values).verify();
    }

    private static void assertEnds(String end, String error) {
        // verify gives null when the CAP passes, so a null error fails here with the message null.
        assertTrue(error, error != null && error.endsWith(end));
    }

    @Test
    public void brokenBytecodeIsRejected() throws Exception {
        assertEnds("pc 1: Stack underflow", alter("void()", true, 0x18, 0));
        assertEnds("Type mismatch: <null> found, short expected", alter("short(byte[],short,short)", false, 0x1E, 0x01));
        // Keeps the opcode and sets its first operand to 1, which puts a branch target inside an
        // instruction.
        String e = alter("short(byte[],short,short)", false, 0x6D, 0x6D, 1);
        assertTrue(e, e.contains("Branch target") && e.endsWith("is not the start of an instruction"));
        e = alter("void()", true, 0x18, 0, 0, 0, 0);
        assertTrue(e, e.contains("Uninitialized object used: uninitialized hello/Hello from pc -1"));
        assertEnds("Return of void in a method returning short", alter("short()", false, 0x78, 0x7A));
    }

    /** TestCap's s() becomes: jsr 5; sconst_0; sreturn; 5: astore_1; ret 1 (the rest left unreachable). */
    @Test
    public void subroutines() throws Exception {
        int[] code = { 0x71, 0, 5, 0x03, 0x78, 0x2C, 0x72, 1 };
        // With operand 1, ret reads the return address that astore_1 stored, so the CAP verifies.
        // With operand 0 it reads a short and is rejected at pc 6, where return address 3 is the
        // pc after the three-byte jsr.
        for (int ret = 1; ret >= 0; ret--) {
            TestCap cap = new TestCap();
            code[7] = ret;
            for (int i = 0; i < code.length; i++) cap.info[7][36 + i] = (byte) code[i];
            String e = cap.verify(tmp.getRoot(), TestCap.exports(tmp.getRoot()));
            if (ret == 1) assertNull(e);
            else assertEquals("In method token 2 of class at offset 0x2 (offset 34), pc 6: "
                              + "Type mismatch: short found, return address 3 expected", e);
        }
    }
}

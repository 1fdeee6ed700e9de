package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CAP verifier, part 2: bytecode verification, on TestCap with single bytes altered. */
public class AbstrInterpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The error after setting byte ofs of the Method component to value. */
    private String alter(int ofs, int... values) throws Exception {
        TestCap cap = new TestCap();
        for (int i = 0; i < values.length; i++) cap.info[7][ofs + i] = (byte) values[i];
        File[] exps = TestCap.exports(tmp.getRoot());
        return cap.verify(tmp.getRoot(), exps);
    }

    private static final String S = "In method token 2 of class at offset 0x2 (offset 34), ";

    @Test
    public void brokenBytecodeIsRejected() throws Exception {
        assertEquals("In method token 0 of class at offset 0x2 (offset 9), pc 1: Stack underflow", alter(11, 0));
        assertEquals(S + "pc 4: Type mismatch: <null> found, short expected", alter(36 + 3, 0x01));
        assertEquals(S + "pc 4: Branch target 10 is not the start of an instruction", alter(36 + 5, 6));
        assertEquals("In method token 1 of class at offset 0x2 (offset 16), pc 7: "
                     + "Uninitialized object used: uninitialized class at offset 0x2 from pc 0", alter(22, 0, 0, 0));
        assertEquals(S + "pc 24: Return of void in a method returning short", alter(36 + 24, 0x7A));
    }

    /** s() becomes: jsr 5; sconst_0; sreturn; 5: astore_1; ret 1 (the rest is left unreachable). */
    @Test
    public void subroutines() throws Exception {
        assertNull(alter(36, 0x71, 0, 5, 0x03, 0x78, 0x2C, 0x72, 1));
        assertEquals(S + "pc 6: Type mismatch: short found, return address 3 expected",
                     alter(36, 0x71, 0, 5, 0x03, 0x78, 0x2C, 0x72, 0));
    }
}

package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CAP verifier, part 1: reading the CAP and checking its components, on TestCap. */
public class VerifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String verify(TestCap cap) throws Exception {
        return cap.verify(tmp.getRoot(), TestCap.exports(tmp.getRoot()));
    }

    @Test
    public void mainPassesAGoodCapAndRejectsABrokenOne() throws Exception {
        File[] exps = TestCap.exports(tmp.getRoot());
        TestCap cap = new TestCap();
        String file = cap.write(tmp.getRoot()).getPath();
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", "-nobanner",
                                  exps[0].getPath(), exps[1].getPath(), file);
        assertEquals(r.out + r.err, 0, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains("0 warnings"));
        assertTrue(!(r.out + r.err).contains("version"));
        cap.info[1][0] = 0;
        file = cap.write(tmp.getRoot()).getPath();
        r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", exps[0].getPath(), exps[1].getPath(), file);
        assertEquals(2, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains("Bad magic number 0xcaffed"));
    }

    @Test
    public void versionAndPackageChoice() throws Exception {
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", "-version");
        assertEquals(2, r.status);
        assertTrue(r.out + r.err, r.out.contains("version 1.0"));
        File[] exps = TestCap.exports(tmp.getRoot());
        File f = new TestCap().write(tmp.getRoot(), "test/other", "test/app");
        assertEquals("The file holds several packages; choose one with -package", TestCap.verify(f, null, exps));
        assertNull(TestCap.verify(f, "test.app", exps));
        assertEquals("No CAP components for package test.none", TestCap.verify(f, "test.none", exps));
    }

    @Test
    public void debugComponent() throws Exception {
        assertNull(verify(new TestCap().debug()));
        TestCap cap = new TestCap().debug();
        cap.info[12][53] = 10;
        assertEquals("No method at offset 10 of the Method component", verify(cap));
        cap = new TestCap().debug();
        cap.info[12][49] = 3;
        assertEquals("String index 3 at offset 48 is out of range", verify(cap));
    }

    @Test
    public void componentErrors() throws Exception {
        TestCap cap = new TestCap();
        cap.info[2][13] = 70;
        assertEquals("The Directory gives the Method component size 70, but it has 68 bytes", verify(cap));

        cap = new TestCap();
        cap.info[3][11] = 34;
        assertTrue(verify(cap), verify(cap).startsWith("Applet 0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0x1: the method at offset 34 is not"));

        cap = new TestCap();
        cap.info[5][13] = 17;
        assertEquals("Constant pool entry 2: No method at offset 17 of the Method component", verify(cap));

        cap = new TestCap();
        cap.info[7][31] = 99;
        assertTrue(verify(cap), verify(cap).endsWith("pc 11: Constant pool index 99 is out of range (count 6)"));
    }

    @Test
    public void missingExportFile() throws Exception {
        assertEquals("No export file for the imported package 0xa0:0x0:0x0:0x0:0x62:0x1:0x1, version 1.0",
                     new TestCap().verify(tmp.getRoot(), TestCap.exports(tmp.getRoot())[0]));
    }
}

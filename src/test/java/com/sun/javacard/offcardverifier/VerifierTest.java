/*
 * Checks the off-card CAP verifier in two ways. It runs the verifier as a command in a child JVM,
 * judged by exit status and printed text. It also runs it in-process through TestCap.verify, which
 * returns the VerifierError message or null. The CAPs come from HelloCap, with single bytes
 * changed before writing, and from TestCap with its Debug component. Each broken case names the
 * exact message the verifier must give.
 */
package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The CAP verifier: reading the CAP and checking its components. */
public class VerifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPassesAConvertedCapAndRejectsABrokenOne() throws Exception {
        HelloCap cap = new HelloCap();
        // args[6] is the CAP path. The two -verbose flags make the run print each instruction,
        // such as the aload_0 at pc 0 of hello/Hello.
        String[] args = { "-nobanner", "-verbose", "-verbose", HelloCap.exps[0].getPath(), HelloCap.exps[1].getPath(),
                          HelloCap.exps[2].getPath(), cap.write().getPath() };
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", args);
        assertEquals(r.out + r.err, 0, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains("0 warnings"));
        assertTrue(r.out, r.out.contains("0: 0:hello/Hello [] aload_0"));
        // With -nobanner the output must not mention the version.
        assertTrue(!(r.out + r.err).contains("version"));
        // Dropping -nobanner and one -verbose leaves a run that names each method it verifies but
        // prints no instructions.
        r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", args[1], args[3], args[4], args[5], args[6]);
        assertTrue(r.out, r.out.contains("Verifying method token 0 of hello/Hello at offset"));
        assertTrue(r.out, !r.out.contains("aload_0"));
        // Zeroing Header byte 3 must give a magic number read as 0xcaffed, with its top byte gone,
        // and exit status 2.
        cap.set("Header", 3, 0).write();
        r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", args);
        assertEquals(2, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains("Bad magic number 0xcaffed"));
        args[6] = "none.cap";
        r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", args);
        assertEquals(2, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains("Cannot read none.cap"));
    }

    @Test
    public void versionAndPackageChoice() throws Exception {
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.Verifier", "-version");
        assertEquals(2, r.status);
        assertTrue(r.out + r.err, r.out.contains("version 1.0"));
        // The CAP holds components under both other and hello. Without -package the verifier must
        // refuse to pick one, and a package with no components is reported by name.
        File f = new HelloCap().write("other", "hello");
        assertEquals("The file holds several packages; choose one with -package",
                     TestCap.verify(f, null, HelloCap.exps));
        assertNull(TestCap.verify(f, "hello", HelloCap.exps));
        assertEquals("No CAP components for package a.b", TestCap.verify(f, "a.b", HelloCap.exps));
    }

    @Test
    public void componentErrors() throws Exception {
        String e = new HelloCap().set("Directory", 3 + 13, 70).verify();
        assertTrue(e, e.startsWith("The Directory gives the Method component size 70, but it has"));

        HelloCap cap = new HelloCap();
        int init = cap.find("void()", true, -1) - 3 - 2;
        // init >> 8 and init give the high and low byte of the offset written into the Applet
        // component. The verifier must reject it because no method starts there.
        e = cap.set("Applet", 13, init >> 8, init).verify();
        assertTrue(e, e.startsWith("Applet 0xa0:0x0:0x0:0x0:0x62:0x3:0x1:0x1: the method at offset " + init + " is not"));

        cap = new HelloCap();
        // 0x8C is the Java Card invokespecial opcode. The two bytes written after the found
        // position become constant pool index 99, which the pool does not reach.
        e = cap.set("Method", cap.find("void()", true, 0x8C) + 1, 0, 99).verify();
        assertTrue(e, e.contains("pc 1: Constant pool index 99 is out of range"));
    }

    @Test
    public void missingExportFile() throws Exception {
        // Only exps[0] is passed, so the imported package whose AID ends in 0x1:0x1 has no export
        // file.
        assertEquals("No export file for the imported package 0xa0:0x0:0x0:0x0:0x62:0x1:0x1, version 1.0",
                     new HelloCap().verify(HelloCap.exps[0]));
    }

    @Test
    public void debugComponent() throws Exception {
        assertNull(new TestCap().debug().verify(tmp.getRoot(), TestCap.exports(tmp.getRoot())));
        TestCap cap = new TestCap().debug();
        // Bytes 52 and 53 of the Debug info hold 9, the offset of <init>. Offset 10 lies inside
        // <init>, so no method starts there.
        cap.info[12][53] = 10;
        assertEquals("No method at offset 10 of the Method component", cap.verify(tmp.getRoot(), TestCap.exports(tmp.getRoot())));
        cap = new TestCap().debug();
        // Bytes 48 and 49 held string index 2. The pool count at bytes 0 and 1 is 3, so index 3 is
        // out of range.
        cap.info[12][49] = 3;
        assertEquals("String index 3 at offset 48 is out of range", cap.verify(tmp.getRoot(), TestCap.exports(tmp.getRoot())));
    }
}

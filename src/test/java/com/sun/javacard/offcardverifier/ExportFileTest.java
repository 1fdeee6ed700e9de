/*
 * Builds export files of package a/b in memory with ExportFileWriter, writes them as b.exp under
 * temporary directories and checks them in two ways. The VerifyExp and VerifyRev tools are run
 * through ChildJvm, expecting status 0 or 2 and a message. ExportFile.verify and
 * CompareVersion.compare are called directly, and their VerifierError message is returned for
 * comparison. Every file shares one AID and the constant K, so two versions differ only in their
 * version numbers, flags and methods.
 */
package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.exportfile.ExportFileWriter;
import com.sun.javacard.offcardverifier.exportfile.CompareVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * VerifyExp, VerifyRev and the rules behind them, on export files of package a/b made by
 * ExportFileWriter.
 */
public class ExportFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] AID = { (byte) 0xA0, 0, 0, 0, 0x62, 1 };

    /**
     * Class a/b/C with a constant K and the methods given as token, flags, name, descriptor.
     */
    static byte[] exp(int major, int minor, int classFlags, Object... methods) throws Exception {
        // Package a/b with this fixed AID and the given major and minor version; its single class
        // a/b/C has token 0.
        ExportFileWriter w = new ExportFileWriter("a/b", AID, major, minor, 0);
        w.addClass(0, classFlags, "a/b/C", new String[] { "java/lang/Object" }, new String[0]);
        w.addField(0xFF, 0x19, "K", "S", 5);
        // methods is read in groups of four; a length that is not a multiple of four overruns the
        // array, and a wrong element type fails the cast.
        for (int i = 0; i < methods.length; i += 4) {
            w.addMethod((Integer) methods[i], (Integer) methods[i + 1], (String) methods[i + 2], (String) methods[i + 3]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        w.write(out);
        return out.toByteArray();
    }

    /**
     * Uses major 1 and class flags 1, which gives a public a/b/C; exp(1, 0, 0), with flags 0, is
     * reported as not public.
     */
    static byte[] pkg(int minor, Object... methods) throws Exception {
        return exp(1, minor, 1, methods);
    }

    private File file(String dir, byte[] bytes) throws Exception {
        // Each version gets its own directory under the same file name b.exp, so VerifyRev can be
        // given two of them side by side.
        File f = new File(tmp.getRoot(), dir + "/b.exp");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private ExportFile read(byte[] bytes) throws Exception {
        // Always writes to x/b.exp, overwriting the file left by the previous call.
        return ExportFile.readFromFile(file("x", bytes));
    }

    /** The message of the VerifierError that verifying gives, or null. */
    private String verifyError(byte[] bytes) throws Exception {
        try {
            read(bytes).verify();
            return null;
        } catch (VerifierError e) {
            return e.getMessage();
        }
    }

    /** The message of the VerifierError that comparing gives, or null. */
    private String compareError(byte[] newer, byte[] older) throws Exception {
        try {
            CompareVersion.compare(read(newer), read(older));
            return null;
        } catch (VerifierError e) {
            return e.getMessage();
        }
    }

    @Test
    public void verifyExpPassesGoodFileAndFailsBadOne() throws Exception {
        File good = file("good", pkg(0, 0, 1, "foo", "(S[B)V"));
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.VerifyExp", good.getPath());
        assertEquals(r.err, 0, r.status);
        assertTrue(r.out, r.out.contains("Verification completed with 0 warnings."));
        byte[] bad = pkg(0);
        // Changing the first byte breaks the magic number, and VerifyExp exits with 2.
        bad[0] = 1;
        r = ChildJvm.run("com.sun.javacard.offcardverifier.VerifyExp", file("bad", bad).getPath());
        assertEquals(2, r.status);
        assertTrue(r.err, r.err.contains("bad magic number"));
    }

    @Test
    public void versionPrintsVersionAndBannerOnce() throws Exception {
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.VerifyExp", "-version");
        assertTrue(r.out, r.out.contains("Verifier 1.0") && !r.out.contains("{0}"));
        // The banner text tools. must appear at most once; if it is absent, both indexes are -1
        // and the check also passes.
        assertEquals(r.out, r.out.indexOf("tools."), r.out.lastIndexOf("tools."));
    }

    @Test
    public void verifyRevPassesAddedMethodAndFailsRemovedOne() throws Exception {
        File old = file("old", pkg(0, 0, 1, "foo", "()V"));
        // Minor 1 keeps foo at token 0 and adds bar at token 1, an allowed change.
        File added = file("new", pkg(1, 0, 1, "foo", "()V", 1, 1, "bar", "()V"));
        ChildJvm r = ChildJvm.run("com.sun.javacard.offcardverifier.VerifyRev", added.getPath(), old.getPath());
        assertEquals(r.err, 0, r.status);
        assertTrue(r.out, r.out.contains("Revision check completed with 0 warnings."));
        // Also minor 1, but foo is gone and only bar remains, so the old foo counts as removed.
        File removed = file("removed", pkg(1, 1, 1, "bar", "()V"));
        r = ChildJvm.run("com.sun.javacard.offcardverifier.VerifyRev", removed.getPath(), old.getPath());
        assertEquals(2, r.status);
        assertTrue(r.err, r.err.contains("method void foo() of class a/b/C has been removed"));
    }

    @Test
    public void readingChecksIndicesAndVerifyChecksDescriptorsFlagsAndTokens() throws Exception {
        // Short, byte array and class reference parameters with an int array return form a valid
        // descriptor.
        assertNull(verifyError(pkg(0, 0, 1, "foo", "(S[BLa/b/C;)[I")));
        // the name index of the Package constant, after the header and the Utf8 "a/b"
        byte[] bytes = pkg(0);
        bytes[17] = 100;
        // Index 100 lies past the end of this file's constant pool and is reported with its value.
        assertEquals("constant pool index 100 out of range", verifyError(bytes));
        assertEquals("class a/b/C: invalid method descriptor (C)V", verifyError(pkg(0, 0, 1, "foo", "(C)V")));
        assertEquals("class a/b/C: the class is not public", verifyError(exp(1, 0, 0)));
        // Two methods of a/b/C both take token 0.
        assertTrue(verifyError(pkg(0, 0, 1, "foo", "()V", 0, 1, "bar", "()V")).endsWith("duplicate method token 0"));
        // a new method of a/b/D cannot take the token of foo in its superclass a/b/C, one above
        // it can
        for (int t = 1; t <= 2; t++) {
            // Class a/b/D extends a/b/C, whose foo takes token 1, and bar gets token t.
            ExportFileWriter w = new ExportFileWriter("a/b", AID, 1, 0, 0);
            w.addClass(0, 1, "a/b/C", new String[] { "java/lang/Object" }, new String[0]);
            w.addMethod(1, 1, "foo", "()V");
            w.addClass(1, 1, "a/b/D", new String[] { "a/b/C", "java/lang/Object" }, new String[0]);
            w.addMethod(t, 1, "bar", "()V");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            w.write(out);
            assertEquals(t == 1 ? "class a/b/D: method void bar(): a new virtual method must take a token above those of"
                    + " its superclass" : null, verifyError(out.toByteArray()));
        }
    }

    @Test
    public void revisionRules() throws Exception {
        byte[] old = pkg(0, 0, 1, "foo", "()V");
        // A changed major version is refused outright, here 2.0 against 1.0.
        assertTrue(compareError(exp(2, 0, 1, 0, 1, "foo", "()V"), old).startsWith("major versions differ"));
        // Minor 1 gives foo flags 0x11 where the old file had 1, so foo counts as newly final.
        assertEquals("method foo of class a/b/C has become final", compareError(pkg(1, 0, 0x11, "foo", "()V"), old));
        // in a final class no client can have overridden the method
        assertNull(compareError(exp(1, 1, 0x11, 0, 0x11, "foo", "()V"), exp(1, 0, 0x11, 0, 1, "foo", "()V")));
        // Class flags 0x401 against the old 1 make a/b/C newly abstract.
        assertEquals("class a/b/C has become abstract", compareError(exp(1, 1, 0x401, 0, 1, "foo", "()V"), old));
        // Adding bar while keeping version 1.0 is refused; the same addition at minor 1 passes
        // VerifyRev above.
        assertEquals("method void bar() has been added to class a/b/C within the same version",
                compareError(pkg(0, 0, 1, "foo", "()V", 1, 1, "bar", "()V"), old));
    }
}

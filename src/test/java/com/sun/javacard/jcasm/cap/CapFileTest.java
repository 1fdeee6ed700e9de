/*
 * Runs the converter in a child JVM on compiled sources. It first produces export files for
 * java.lang and javacard.framework, then converts the hello applet to a CAP file. The CAP's
 * component entries are read back and checked for tag, size and directory entries. A second test
 * drives CapgenWrapper directly on a JCA file with a syntax error. It checks that the error names
 * the file and line and that a CAP already present is removed.
 */
package com.sun.javacard.jcasm.cap;

import static org.junit.Assert.*;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterTest;
import com.sun.javacard.converter.PackageProfile;
import com.sun.javacard.jcasm.Globals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter's CAP step on the stand-in API and the applet in src/test/resources/converter/hello.
 */
public class CapFileTest {

    /**
     * One folder serves the whole class, so every test must use folder names of its own.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String AID = "0xA0:0x0:0x0:0x0:0x62:0x3:0x1";

    static void javac(File dir, File boot, String src) throws Exception {
        // Compiles all sources found under src into dir through ConverterTest, passing boot along.
        ConverterTest.javac(dir, boot, ConverterTest.sources(new File(src)));
    }

    static ChildJvm convert(File classes, File exp, File out, String... args) throws Exception {
        // Common options come first: no banner, classes from classes, export files searched in exp
        // and output under out. The test's own options follow.
        Vector<String> a = new Vector<String>(java.util.Arrays.asList("-nobanner", "-classdir",
            classes.getPath(), "-exportpath", exp.getPath(), "-d", out.getPath()));
        a.addAll(java.util.Arrays.asList(args));
        return ChildJvm.run("com.sun.javacard.converter.ConverterHarness", a.toArray(new String[0]));
    }

    static int u2(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    @Test
    public void appletToCap() throws Exception {
        File api = tmp.newFolder("api"), exp = tmp.newFolder("exp"), classes = tmp.newFolder("classes");
        File out = tmp.newFolder("out");
        javac(api, api, "stubs/api");
        javac(classes, api, "src/test/resources/converter/hello");
        // exp is both the export path and the output folder, so each export file written here can
        // be found by later runs.
        assertEquals(0, convert(api, exp, exp, "-noverify", "-out", "EXP", "java.lang", "0xA0:0x0:0x0:0x0:0x62:0x0:0x1", "1.0").status);
        assertEquals(0, convert(api, exp, exp, "-noverify", "-out", "EXP", "javacard.framework", "0xA0:0x0:0x0:0x0:0x62:0x1:0x1", "1.0").status);
        // The applet AID is the package AID with :0x1 appended; the package is hello, version 1.2.
        ChildJvm r = convert(classes, exp, out, "-noverify", "-applet", AID + ":0x1", "hello.Hello", "hello", AID, "1.2");
        assertEquals(r.err, 0, r.status);
        // The intermediate hello.jca must not be left in the output.
        assertFalse(new File(out, "hello/javacard/hello.jca").exists());

        JarFile jar = new JarFile(new File(out, "hello/javacard/hello.cap"));
        // Indexed by tag, so slot 0 stays unused and names[i] is read into slot i + 1.
        byte[][] c = new byte[12][];
        String[] names = { "Header", "Directory", "Applet", "Import", "ConstantPool", "Class", "Method",
            "StaticField", "RefLocation", "Export", "Descriptor" };
        for (int i = 0; i < names.length; i++) {
            JarEntry e = jar.getJarEntry("hello/javacard/" + names[i] + ".cap");
            assertNotNull(names[i], e);
            c[i + 1] = jar.getInputStream(e).readAllBytes();
            // The order of names follows tags 1 to 11.
            assertEquals(i + 1, c[i + 1][0]);
            assertEquals(c[i + 1].length - 3, u2(c[i + 1], 1));
        }
        for (int i = 1; i <= 11; i++) {
            // The directory size slot for tag i is at 3 + 2*(i-1); Method, tag 7, is at offset 15.
            assertEquals(c[i].length - 3, u2(c[2], 3 + 2 * (i - 1)));
        }
        assertEquals("decaffed0102", hex(c[1], 3, 6));
        // flags ACC_EXPORT (the shareable interface) and ACC_APPLET, version 1.2, the AID
        assertEquals("06" + "0201" + "07a0000000620301", hex(c[1], 9, 11));
        assertEquals("01" + "08a000000062030101", hex(c[3], 3, 10));
        jar.close();
        // the default run also verifies the CAP
        r = convert(classes, exp, tmp.newFolder("verified"), "-applet", AID + ":0x1", "hello.Hello", "hello", AID, "1.2");
        assertEquals(r.err, 0, r.status);
    }

    @Test
    public void syntaxErrorLeavesNoCap() throws Exception {
        // A profile with only a package name and an output folder is enough for CapgenWrapper to
        // find bad.jca under the full output path.
        ConversionProfile p = new ConversionProfile();
        p.package_profile = new PackageProfile();
        p.package_profile.package_name = "bad";
        p.output_dir = tmp.newFolder("bad").getPath();
        p.getFullOutputPath().mkdirs();
        FileOutputStream f = new FileOutputStream(new File(p.getFullOutputPath(), "bad.jca"));
        // The second line, import x, is the syntax error.
        f.write("package bad 0xa0:0x00:0x00:0x00:0x62 1.0 {\n  import x\n}\n".getBytes());
        f.close();
        // An existing bad.cap that the failed run must delete.
        new File(p.getFullOutputPath(), "bad.cap").createNewFile();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // The parse error is printed to System.err, so it is captured here and restored in
        // finally.
        System.setErr(new PrintStream(err));
        // Globals.errors is static and may hold counts from other tests in this JVM.
        Globals.errors = 0;
        try {
            CapgenWrapper.generateCAPFile(p, null);
            fail();
        } catch (CapGenWrapperException e) {
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString(), err.toString().contains("bad.jca, line 2:"));
        assertFalse(new File(p.getFullOutputPath(), "bad.cap").exists());
    }

    /**
     * Two lowercase hex digits per byte; the mask keeps negative bytes from printing as
     * sign-extended values.
     */
    static String hex(byte[] b, int from, int n) {
        StringBuffer s = new StringBuffer();
        for (int i = from; i < from + n; i++) {
            s.append(String.format("%02x", b[i] & 0xFF));
        }
        return s.toString();
    }
}

/*
 * Exercises the packager's create, validate and sign commands in child JVMs, and the validator
 * classes in-process. Modules are built in fresh temporary folders from a manifest, descriptors
 * and this test's own class file as the only code. makeKeystore runs once before the tests and
 * makes an EC key pair under alias me, with password secret for both store and key. The signing
 * tests use that key. Their signatures are checked with the JDK's ECDSA verifier against the
 * certificate written beside them. Each test reads the status and output of a command and, where
 * one is made, the zip it wrote.
 */
package com.sun.javacard.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.util.ZipUtils;
import com.sun.javacard.validator.Classes;
import com.sun.javacard.validator.Validator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackagerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Path of the keystore made by makeKeystore, set before any test runs.
     */
    static String keystore;
    static final String MAIN = "com.sun.javacard.packager.Main";
    static final String NS = "xmlns=\"http://java.sun.com/xml/ns/javacard\" version=\"3.0\"";
    /**
     * The class placed in every module is this test itself, and its name doubles as the applet
     * class.
     */
    static final String APPLET = "com.sun.javacard.packager.PackagerTest";

    @BeforeClass
    public static void makeKeystore() throws Exception {
        keystore = new File(tmp.getRoot(), "ks.p12").getPath();
        // keytool makes an EC key pair valid for two days, with stderr merged into stdout.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-keypass", "secret",
                "-alias", "me", "-keyalg", "EC", "-dname", "CN=test", "-validity", "2")
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps keytool from blocking on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    /** This class file, at its package path below dir. */
    static void putClass(File dir) throws Exception {
        File f = new File(dir, APPLET.replace('.', '/') + ".class");
        f.getParentFile().mkdirs();
        // The resource is looked up beside PackagerTest, so this very class file is copied.
        // Files.copy fails if the target already exists, so each folder can take it only once.
        Files.copy(PackagerTest.class.getResourceAsStream("PackagerTest.class"), f.toPath());
    }

    /**
     * Every module gets a manifest of the given type and an empty javacard-app descriptor. Web
     * modules get WEB-INF with web.xml and the class. All other types get an applet.xml naming
     * appletClass and aid, with the class under APPLET-INF/classes. For web, appletClass and aid
     * are not read.
     */
    static File module(String type, String appletClass, String aid) throws Exception {
        File dir = tmp.newFolder();
        write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nApplication-Type: " + type
                + "\nRuntime-Descriptor-Version: 3.0\n");
        write(new File(dir, "META-INF/javacard.xml"), "<javacard-app " + NS + "></javacard-app>");
        if (type.equals("web")) {
            write(new File(dir, "WEB-INF/web.xml"), "<web-app/>");
            putClass(new File(dir, "WEB-INF/classes"));
        } else {
            write(new File(dir, "APPLET-INF/applet.xml"), "<applet-app " + NS + "><applet><applet-class>"
                    + appletClass + "</applet-class><applet-AID>" + aid + "</applet-AID></applet></applet-app>");
            putClass(new File(dir, "APPLET-INF/classes"));
        }
        return dir;
    }

    static String entry(File zip, String name) throws Exception {
        ZipFile z = new ZipFile(zip);
        try {
            // Asserting the entry first makes a missing one fail with its name instead of a
            // NullPointerException.
            assertNotNull(name, z.getEntry(name));
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes());
        } finally {
            z.close();
        }
    }

    static ChildJvm run(String... args) throws Exception {
        return ChildJvm.run(MAIN, args);
    }

    /**
     * The signature file is a properties file with a hex-encoded certificate and signature. The
     * file's bytes must verify under SHA256withECDSA with the certificate's public key.
     */
    static void assertSignatureVerifies(File file, File sigFile) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(sigFile);
        p.load(in);
        in.close();
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(hex(p.getProperty("certificate"))));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(cert);
        s.update(Files.readAllBytes(file.toPath()));
        assertTrue(s.verify(hex(p.getProperty("signature"))));
    }

    static byte[] hex(String s) {
        // Prefixing 10 keeps leading zero bytes. For 00ff the number is 0x1000ff, its bytes are 10
        // 00 ff, and the last two, 00 ff, are returned. s must hold an even number of hex digits.
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        byte[] r = new byte[s.length() / 2];
        System.arraycopy(b, b.length - r.length, r, 0, r.length);
        return r;
    }

    @Test
    public void createWebModuleWritesCanonicalJavacardXml() throws Exception {
        File out = new File(tmp.getRoot(), "web.war");
        ChildJvm r = run("create", "-v", "-t", "web", "-o", out.getPath(), module("web", null, null).getPath());
        assertEquals(r.out + r.err, 0, r.status);
        // The input descriptor is a single line, so a newline before the root shows that create
        // rewrote it rather than copied it.
        assertTrue(entry(out, "META-INF/javacard.xml").contains("\n<javacard-app"));
        entry(out, "WEB-INF/web.xml");
        entry(out, "WEB-INF/classes/" + APPLET.replace('.', '/') + ".class");
    }

    @Test
    public void createExtendedAppletWritesCanonicalAppletXml() throws Exception {
        File out = new File(tmp.getRoot(), "ext.jar");
        ChildJvm r = run("create", "-t", "extended-applet", "-o", out.getPath(),
                module("extended-applet", APPLET, "//aid/A000000062/0301").getPath());
        assertEquals(r.out + r.err, 0, r.status);
        // The rewritten applet.xml must indent applet-class by eight spaces.
        assertTrue(entry(out, "APPLET-INF/applet.xml").contains("\n        <applet-class>" + APPLET));
        assertTrue(entry(out, "META-INF/MANIFEST.MF").contains("Application-Type: extended-applet"));
    }

    @Test
    public void createExtensionLibZipsTheFolder() throws Exception {
        File lib = tmp.newFolder();
        putClass(lib);
        File out = new File(tmp.getRoot(), "lib.jar");
        // The test expects -c to store entries compressed, which the DEFLATED method of the class
        // entry shows.
        ChildJvm r = run("create", "-c", "-t", "extension-lib", "-o", out.getPath(), lib.getPath());
        assertEquals(r.out + r.err, 0, r.status);
        ZipFile z = new ZipFile(out);
        assertEquals(ZipEntry.DEFLATED, z.getEntry(APPLET.replace('.', '/') + ".class").getMethod());
        z.close();
    }

    @Test
    public void validateAcceptsLibraryTypeAndJar() throws Exception {
        File lib = tmp.newFolder();
        putClass(lib);
        File jar = new File(tmp.getRoot(), "v.jar");
        ZipUtils.zip(lib, jar, false);
        // The type is given in mixed case and the long --verbose flag is used. Both must be
        // accepted, and a library with one class must give 0 errors.
        ChildJvm r = run("validate", "--verbose", "-t", "Extension-Lib", jar.getPath());
        assertEquals(r.out + r.err, 0, r.status);
        assertTrue(r.out, r.out.contains("0 errors"));
    }

    @Test
    public void validateReportsBadAidAndMissingAppletClass() throws Exception {
        // The RID A0000000 has eight hex digits, not ten, and com.acme.Missing is not in the
        // module, so exactly two errors are expected.
        ChildJvm r = run("validate", "-t", "extended-applet",
                module("extended-applet", "com.acme.Missing", "//aid/A0000000/0301").getPath());
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("com.acme.Missing is missing or is not a concrete class"));
        assertTrue(r.out, r.out.contains("the RID must have 10 hex digits"));
        assertTrue(r.out, r.out.contains("2 errors"));
    }

    @Test
    public void validateReportsWrongNamespaceAndMisplacedElement() throws Exception {
        File dir = module("extended-applet", APPLET, "//aid/A000000062/0301");
        // Both the root element and its namespace are wrong, and the error must name the
        // namespace.
        write(new File(dir, "APPLET-INF/applet.xml"), "<foo-bar xmlns=\"http://java.sun.com/xml/ns/other\""
                + " version=\"3.0\"><applet><applet-class>" + APPLET + "</applet-class>"
                + "<applet-AID>//aid/A000000062/0301</applet-AID></applet></foo-bar>");
        ChildJvm r = run("validate", "-t", "extended-applet", dir.getPath());
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("applet.xml: Invalid XML namespace: http://java.sun.com/xml/ns/other"));
        // A class element inside javacard-app must make parsing of javacard.xml fail.
        write(new File(dir, "META-INF/javacard.xml"), "<javacard-app " + NS + "><class name=\"" + APPLET
                + "\"/></javacard-app>");
        r = run("validate", "-t", "extended-applet", dir.getPath());
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("javacard.xml: Unable to parse javacard.xml: "));
    }

    @Test
    public void validatorReportsMissingDescriptorsWrongTypeAndUnknownCode() throws Exception {
        File dir = module("extended-applet", APPLET, "//aid/A000000062/0301");
        // The numbers are validator type codes. 11 must report the deleted applet.xml and 10 the
        // absent web.xml. Once the manifest is deleted too, 10 must report the manifest. -1 is
        // echoed as a library type, and a web module passes as type 10.
        new File(dir, "APPLET-INF/applet.xml").delete();
        assertReports("applet.xml does not exist", dir, 11);
        assertReports("web.xml does not exist", dir, 10);
        new File(dir, "META-INF/MANIFEST.MF").delete();
        assertReports("MANIFEST.MF does not exist", dir, 10);
        assertReports("library type: -1", module("web", null, null), -1);
        assertTrue(new Validator().validate(module("web", null, null).getPath(), 10, null).isOk());
    }

    /**
     * Captures what printDiagnostics writes to System.out by swapping in a stream backed by a
     * buffer. The old stream is restored before the text is checked.
     */
    static void assertReports(String message, File dir, int type) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        new Validator().validate(dir.getPath(), type, null).printDiagnostics("", "", "", "", "", "");
        System.setOut(old);
        assertTrue(out.toString(), out.toString().contains(message));
    }

    @Test
    public void apiClassLookupWithoutTheApiJar() throws Exception {
        // An empty folder as jc.home leaves no API jar, so the lookup must answer false. The old
        // value is put back in finally.
        String home = System.setProperty("jc.home", tmp.newFolder().getPath());
        try {
            assertFalse(new Classes(null).isAPIImplClass("javacard.framework.Applet"));
        } finally {
            System.setProperty("jc.home", home);
        }
    }

    @Test
    public void createReportsAFileItCannotCopy() throws Exception {
        File lib = tmp.newFolder();
        putClass(lib);
        File dir = module("extended-applet", APPLET, "//aid/A000000062/0301");
        for (File d : new File[] {lib, dir}) {
            // A symbolic link to a missing file cannot be read. create must then fail with status
            // 1, report the write error and leave no output file. This is checked for both a
            // library folder and an applet module.
            Files.createSymbolicLink(new File(d, "a_gone.txt").toPath(), new File(d, "gone").toPath());
            File out = new File(tmp.getRoot(), d.getName() + ".jar");
            ChildJvm r = run("create", "-t", d == lib ? "extension-lib" : "extended-applet", "-o", out.getPath(),
                    d.getPath());
            assertEquals(r.out + r.err, 1, r.status);
            assertTrue(r.out, r.out.contains("Unable to write the contents: "));
            assertFalse(out.exists());
        }
    }

    @Test
    public void signWritesVerifiableSignature() throws Exception {
        File f = new File(tmp.getRoot(), "data.bin");
        write(f, "some module bytes");
        // -K names the keystore, -A the alias, and -S and -P the store and key passwords. The
        // signature lands beside the input as data.signature.
        ChildJvm r = run("sign", "-K", keystore, "-A", "me", "-S", "secret", "-P", "secret", f.getPath());
        assertEquals(r.out + r.err, 0, r.status);
        assertSignatureVerifies(f, new File(tmp.getRoot(), "data.signature"));

        // A wrong key password must be reported as a failure to get the private key.
        r = run("sign", "-K", keystore, "-A", "me", "-S", "secret", "-P", "wrong", f.getPath());
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("Unable to get the private key me"));
    }

    @Test
    public void createSignedModule() throws Exception {
        File out = new File(tmp.getRoot(), "signed.war");
        // -s makes create sign the module it writes, and the signature is named after the output,
        // signed.signature.
        ChildJvm r = run("create", "-s", "-K", keystore, "-A", "me", "-S", "secret", "-P", "secret",
                "-t", "web", "-o", out.getPath(), module("web", null, null).getPath());
        assertEquals(r.out + r.err, 0, r.status);
        assertSignatureVerifies(out, new File(tmp.getRoot(), "signed.signature"));
    }

    @Test
    public void createErrorPaths() throws Exception {
        String web = module("web", null, null).getPath();
        // Without -t, create must fail with status 1 and say so on stderr. The next runs do the
        // same for a missing -o, and for -s without a keystore or password, where both missing
        // values are reported.
        ChildJvm r = run("create", "-o", "x.war", web);
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("The type is not specified"));
        r = run("create", "-t", "web", web);
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("The output file is not specified"));
        r = run("create", "-s", "-t", "web", "-o", "x.war", web);
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("The keystore is not specified"));
        assertTrue(r.err, r.err.contains("The keystore password is not specified"));
        File out = new File(tmp.getRoot(), "exists.war");
        write(out, "old");
        // An existing output must be left untouched without -f and replaced when -f is given.
        r = run("create", "-t", "web", "-o", out.getPath(), web);
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.contains("Use -f to overwrite it"));
        assertEquals("old", new String(Files.readAllBytes(out.toPath())));
        r = run("create", "-f", "-t", "web", "-o", out.getPath(), web);
        assertEquals(r.out + r.err, 0, r.status);
        entry(out, "WEB-INF/web.xml");
    }
}

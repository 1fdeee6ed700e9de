/*
 * Builds a small Java Card home once per class, then drives the packager and installer commands in
 * child JVMs. The targets are a classic applet and a classic library made from the hello sample.
 * setUp compiles the API stubs and converts java.lang and javacard.framework into export files
 * under api_export_files. It then zips the stub classes into lib/api_connected.jar and compiles
 * the hello classes against the stubs. Last, it points jc.home at the new home, keeping the old
 * value for tearDown. Each test copies the compiled classes into a fresh module folder, so tests
 * share only what setUp built.
 */
package com.sun.javacard.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.converter.ConverterTest;
import com.sun.javacard.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Classic applet modules and classic libraries: packager create and validate, installer load,
 * with a jc.home whose API export files the converter makes from stubs/api.
 */
public class ClassicTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static String home;
    static File api, classes;

    @BeforeClass
    public static void setUp() throws Exception {
        File jcHome = tmp.newFolder("jchome");
        api = tmp.newFolder("api");
        ConverterTest.javac(api, api, ConverterTest.sources(new File("stubs/api")));
        File exp = new File(jcHome, "api_export_files");
        // Each converter run must end with status 0. The AIDs given here are the package AIDs the
        // export files will carry.
        assertEquals(0, ConverterTest.convert(api, exp.getPath(), exp, "-out", "EXP", "java.lang",
                "0xA0:0x0:0x0:0x0:0x62:0x0:0x1", "1.0").status);
        assertEquals(0, ConverterTest.convert(api, exp.getPath(), exp, "-out", "EXP", "javacard.framework",
                "0xA0:0x0:0x0:0x0:0x62:0x1:0x1", "1.0").status);
        new File(jcHome, "lib").mkdirs();
        // The compiled stub classes become lib/api_connected.jar under the new home.
        ZipUtils.zip(api, new File(jcHome, "lib/api_connected.jar"), false);
        Files.copy(new File("lib/logging.properties").toPath(), new File(jcHome, "lib/logging.properties").toPath());
        classes = tmp.newFolder("classes");
        ConverterTest.javac(classes, api, ConverterTest.sources(new File("src/test/resources/converter/hello")));
        // setProperty returns the prior value, which tearDown puts back.
        home = System.setProperty("jc.home", jcHome.getPath());
    }

    @AfterClass
    public static void tearDown() {
        System.setProperty("jc.home", home);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    static File applet() throws Exception {
        File dir = tmp.newFolder();
        // The package AID 0301 under RID A000000062 is a prefix of the applet AID 030101 declared
        // below.
        write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nApplication-Type: classic-applet\n"
                + "Classic-Package-AID: //aid/A000000062/0301\n");
        write(new File(dir, "APPLET-INF/applet.xml"), "<applet-app xmlns=\"http://java.sun.com/xml/ns/javacard\""
                + " version=\"3.0\"><applet><applet-class>hello.Hello</applet-class>"
                + "<applet-AID>//aid/A000000062/030101</applet-AID></applet></applet-app>");
        copy(new File(classes, "hello"), new File(dir, "APPLET-INF/classes/hello"));
        return dir;
    }

    /**
     * Copies one level only. Each entry of from goes to to through Files.copy, which makes an
     * empty directory for a directory entry. from must be an existing directory, since listFiles
     * gives null otherwise.
     */
    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
    }

    static ChildJvm run(String... args) throws Exception {
        return ChildJvm.run("com.sun.javacard.packager.Main", args);
    }

    /**
     * Requires the exact exit status and the text somewhere in stdout or stderr, and prints both
     * when the check fails.
     */
    static void check(int status, String text, ChildJvm r) {
        assertEquals(r.out + r.err, status, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains(text));
    }

    @Test(timeout = 120000)
    public void appletCreatedValidatedAndLoaded() throws Exception {
        File dir = applet();
        File out = new File(tmp.newFolder("appout"), "hello.cap");
        check(0, ErrorKey.SUCCESS.getMessage(), run("create", "-t", "classic-applet", "-o", out.getPath(), dir.getPath()));
        // Besides the CAP, create must leave the export file and the class file in a tree beside
        // the output.
        assertTrue(new File(out.getParentFile(), "hello/javacard/hello.exp").exists());
        assertTrue(new File(out.getParentFile(), "hello/Hello.class").exists());
        // create must also add Sealed: true to the manifest in the input folder itself.
        assertTrue(new String(Files.readAllBytes(new File(dir, "META-INF/MANIFEST.MF").toPath())).contains("Sealed: true"));
        check(0, ErrorKey.SUCCESS.getMessage(), run("validate", "-t", "classic-applet", out.getPath()));

        // Starts the card manager from stubs/CardManager.java with the java source launcher and
        // argument 0. Its first output line must carry the URL that load talks to.
        Process cm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/CardManager.java", "0").start();
        try {
            String line = new BufferedReader(new InputStreamReader(cm.getInputStream())).readLine();
            File sig = tmp.newFile("sig.properties");
            // load is given a properties file with a signature entry and a certificate entry.
            write(sig, "signature=s1\ncertificate=c1\n");
            ChildJvm r = ChildJvm.run("com.sun.javacard.offcardinstaller.Main", "load", "-c",
                    line.substring(line.indexOf("http://")), "-n", "h1", "-t", "classic-applet", "-s", sig.getPath(),
                    out.getPath());
            check(0, "load done: h1", r);
            // the installer's messages, not the CAP verifier's, after the validation
            check(0, "Checking the load arguments", r);
            check(0, "Sending the bundle", r);
        } finally {
            // destroy runs in finally, so the card manager process ends even when an assertion
            // fails.
            cm.destroy();
        }
    }

    @Test(timeout = 120000)
    public void libraryCreatedWithPackageAidAndValidated() throws Exception {
        File dir = tmp.newFolder();
        copy(new File(classes, "hello"), new File(dir, "hello"));
        File out = new File(tmp.newFolder("libout"), "hello.cap");
        // A classic library gets its package AID only from -p, so create without it must fail with
        // status 1.
        check(1, ErrorKey.PackageAIDNotSpecified.getMessage(), run("create", "-t", "classic-lib", "-o", out.getPath(),
                dir.getPath()));
        check(0, ErrorKey.SUCCESS.getMessage(), run("create", "-t", "classic-lib", "-p", "//aid/A000000062/0302",
                "-o", out.getPath(), dir.getPath()));
        check(0, ErrorKey.SUCCESS.getMessage(), run("validate", "-t", "classic-lib", out.getPath()));
        // The library has no applet.xml, so validating it as a classic applet must fail.
        check(1, com.sun.javacard.validator.ErrorKey.AppletXmlFileDoesNotExists.getMessage("applet.xml"),
                run("validate", "-t", "classic-applet", out.getPath()));
    }

    @Test(timeout = 120000)
    public void brokenOnesReported() throws Exception {
        File dir = applet();
        // Adding the java.lang stub classes as a second package, other, must make create refuse
        // the module.
        copy(new File(api, "java/lang"), new File(dir, "APPLET-INF/classes/other"));
        File out = new File(tmp.getRoot(), "broken.cap");
        check(1, ErrorKey.OnlyOnePackageInClassicAppOrLib.getMessage(), run("create", "-t", "classic-applet",
                "-o", out.getPath(), dir.getPath()));
    }
}

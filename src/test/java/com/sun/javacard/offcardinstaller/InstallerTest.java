/*
 * Exercises the off-card installer end to end against two card manager stubs started once for the
 * class. One stub is open and the other is started with the extra arguments admin and secret; each
 * stub prints its URL on its first output line. start also builds the inputs in a class-wide
 * temporary folder: a text bundle, a web jar with a manifest and web.xml, and a signature
 * properties file. Most tests run installer Main through ChildJvm and check its exit status and
 * output, taking expected text from the messages bundle where possible, while headerTarget calls
 * RCTargetHelper directly. The stubs keep state across tests, so loadListCreateDeleteUnload
 * depends on the order of its own steps.
 */
package com.sun.javacard.offcardinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Process open, guarded;
    static String url, guardedUrl;
    static String bundle, web, sig;

    @BeforeClass
    public static void start() throws Exception {
        String stub = new File(System.getProperty("jc.home"), "stubs/CardManager.java").getPath();
        open = new ProcessBuilder(java(), stub, "0").start();
        guarded = new ProcessBuilder(java(), stub, "0", "admin", "secret").start();
        // firstUrl blocks until each stub has printed its first line, so no test starts before
        // both stubs have announced their URL.
        url = firstUrl(open);
        guardedUrl = firstUrl(guarded);
        // Fixed text written byte for byte, 17 bytes long, which is the size headerTarget expects
        // in the load output.
        bundle = write("app.jar", "PK\3\4 bundle bytes");
        web = tmp.newFile("web.jar").getPath();
        // The web jar carries a manifest declaring Application-Type web and a WEB-INF/web.xml;
        // close writes the archive's central directory, without which the jar could not be read as
        // a zip.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(web));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zip.write("Manifest-Version: 1.0\nApplication-Type: web\nRuntime-Descriptor-Version: 3.0\n".getBytes());
        zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
        zip.write("<web-app/>".getBytes());
        zip.close();
        // Properties with a signature and a certificate entry; the errors test passes the bundle
        // in its place to get "no signature entry".
        sig = write("sig.properties", "signature=s1\ncertificate=c1\n");
    }

    @AfterClass
    public static void stop() {
        // Only the stub processes need stopping here; the class rule removes the temporary folder.
        open.destroy();
        guarded.destroy();
    }

    static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    static String firstUrl(Process p) throws Exception {
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return line.substring(line.indexOf("http://"));
    }

    static String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        // ISO-8859-1 maps each character to one byte, so the file length equals the string length.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return f.getPath();
    }

    static ChildJvm run(String... args) throws Exception {
        return ChildJvm.run("com.sun.javacard.offcardinstaller.Main", args);
    }

    /**
     * Status and text are checked on the same result; the failure message shows both streams, and
     * the expected text may appear on either one.
     */
    static void check(int status, String text, ChildJvm r) {
        assertEquals(r.out + r.err, status, r.status);
        assertTrue(r.out + r.err, (r.out + r.err).contains(text));
    }

    @Test(timeout = 120000)
    public void loadListCreateDeleteUnload() throws Exception {
        // Loads b1 as a validated, signed web bundle; each later step relies on the stub state
        // left by the steps before it.
        check(0, "load done: b1", run("load", "-c", url, "-n", "b1", "-t", "web", "-s", sig, web));
        // validated unless -v is given; a bundle that fails is not sent
        check(1, getString("error.FAILED"), run("load", "-c", url, "-n", "bad", "-t", "web", "-s", sig, bundle));
        // With -v the text bundle is accepted as an extension library, so the list that follows
        // holds b1 then b2.
        check(0, "load done: b2", run("load", "-c", url, "-n", "b2", "-t", "extension-lib", "-s", sig, "-v", bundle));
        ChildJvm r = run("list", "-c", url);
        // Bundles are listed in load order, separated by CRLF, and the failed load of bad left no
        // entry.
        check(0, "bundle b1\r\nbundle b2", r);
        assertFalse(r.out, r.out.contains("bundle bad"));
        // Creates two instances of b1, i1 with an AID given by -a and i2 without one, so one
        // instance remains after i1 is deleted.
        check(0, "create done: i1", run("create", "-c", url, "-n", "b1", "-i", "i1", "-a", "A000"));
        check(0, "create done: i2", run("create", "-c", url, "-n", "b1", "-i", "i2"));
        check(0, "delete done: i1", run("delete", "-c", url, "-i", "i1"));
        // With -d the list shows each instance together with its bundle.
        check(0, "instance i2 of b1", run("list", "-d", "-c", url));
        // refused while an instance remains, forced it takes the instance with it
        check(1, "bundle b1 still has 1 instance(s)", run("unload", "-c", url, "-n", "b1"));
        check(0, "unload done: b1, and 1 instance(s) deleted with it", run("unload", "-c", url, "-n", "b1", "-f"));
        // b2 never had instances, so a plain unload succeeds.
        check(0, "unload done: b2", run("unload", "-c", url, "-n", "b2"));
        r = run("list", "-c", url);
        check(0, "0 instance(s)", r);
        // Only names starting with b are checked, so a bundle rc1 left by headerTarget on the same
        // stub does not fail this test.
        assertFalse(r.out, r.out.contains("bundle b"));
    }

    @Test(timeout = 60000)
    public void authentication() throws Exception {
        // The guarded stub answers with the right user and password; no credentials and a wrong
        // password each give status 1, with different messages.
        check(0, "list done", run("list", "-c", guardedUrl, "-u", "admin", "-p", "secret"));
        check(1, getString("installer.error.2"), run("list", "-c", guardedUrl));
        ChildJvm r = run("list", "-c", guardedUrl, "-u", "admin", "-p", "wrong");
        check(1, getString("installer.error.5"), r);
        // The wrong-password case must also report the card manager's response message on standard
        // error.
        assertTrue(r.err, r.err.contains(getString("response.4010")));
    }

    @Test(timeout = 120000)
    public void errors() throws Exception {
        // A missing -c and a URL on port 1 that contains a space both give the same error.
        check(1, getString("installer.error.1"), run("list"));
        check(1, getString("installer.error.1"), run("list", "-c", "http://127.0.0.1:1/card manager"));
        check(1, getString("unload.error.1"), run("unload", "-c", url));
        // An extra operand a is refused and echoed in brackets.
        check(1, "[a]", run("unload", "-c", url, "-n", "b", "a"));
        check(1, getString("load.error.11"), run("load", "-c", url, "-n", "x", "-t", "applet", "-s", sig, "-v", bundle));
        check(1, getString("load.error.8"), run("load", "-c", url, "-n", "x", "-t", "web", "-v", bundle));
        // A signature file without a signature entry, here the bundle itself, is named in the
        // error.
        check(1, "no signature entry", run("load", "-c", url, "-n", "x", "-t", "web", "-s", bundle, "-v", bundle));
        // Creating from an unknown bundle is refused by name.
        check(1, "create refused: no bundle nosuch", run("create", "-c", url, "-n", "nosuch"));
        // --verbose shares the short name of -v but still validates
        check(1, getString("error.FAILED"), run("load", "-c", url, "-n", "x", "-t", "web", "-s", sig, "--verbose", bundle));
    }

    @Test(timeout = 60000)
    public void helpCopyright() throws Exception {
        check(0, getString("help.copyright.0"), run("help", "copyright"));
    }

    @Test(timeout = 60000)
    public void headerTarget() throws Exception {
        // Calls the target helper directly with the installer's messages; its output goes to
        // System.out, which is swapped for a buffer here and restored in finally even when an
        // assertion fails.
        RCTargetHelper rc = new RCTargetHelper(ResourceBundle.getBundle("com/sun/javacard/offcardinstaller/messages"));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // load takes fourteen arguments, here only the URL, the name, the file and the final
            // type 11; its printed line reports that type and the file's 17 bytes.
            assertEquals(0, rc.load(url, null, null, "rc1", new File(bundle), null, null, null,
                    null, null, null, null, null, 11));
            assertEquals(0, rc.list(url, null, null, true));
            // Unloading an unknown bundle returns 1 rather than throwing.
            assertEquals(1, rc.unload(url, null, null, "nosuch", false));
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().contains("bundle rc1 type 11, 17 bytes"));
        // a card manager that records the request: create sends its init and runtime parameters
        final Headers[] seen = new Headers[1];
        // Loopback server on a free port chosen by the system; the context / also matches the /cm
        // path used below.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            seen[0] = ex.getRequestHeaders();
            ex.getResponseHeaders().add("JC-Status", "2000");
            // A length of -1 sends no body, so the reply carries only status 200 and a JC-Status
            // header of 2000.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        recorder.start();
        try {
            assertEquals(0, rc.create("http://127.0.0.1:" + recorder.getAddress().getPort() + "/cm", null, null,
                    "app", "//aid/A000000062/0301", "i1", "0A1B", "mode=fast;x=1"));
        } finally {
            // Stopped before asserting, so a failing create still frees the port; the recorded
            // headers stay readable after stop.
            recorder.stop(0);
        }
        // The init and runtime parameters passed to create arrive unchanged as the initParameters
        // and runtimeParameters headers.
        assertEquals("0A1B", seen[0].getFirst("initParameters"));
        assertEquals("mode=fast;x=1", seen[0].getFirst("runtimeParameters"));
    }

    /**
     * Expected texts come from the same bundle passed to RCTargetHelper above, so they follow any
     * change to its wording.
     */
    static String getString(String key) {
        return ResourceBundle.getBundle("com/sun/javacard/offcardinstaller/messages").getString(key);
    }
}

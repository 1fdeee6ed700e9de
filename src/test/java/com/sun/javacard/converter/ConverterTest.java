package com.sun.javacard.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter on the stand-in card API and on small packages in src/test/resources/converter.
 */
public class ConverterTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String AID = "0xA0:0x0:0x0:0x0:0x62:0x3:0x1";
    static File api, exp, classes, out;
    static ChildJvm hello;

    public static void javac(File dir, File boot, List<String> sources) {
        List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-Xlint:-options", "-source", "8",
                "-target", "8", "-bootclasspath", boot.getPath(), "-d", dir.getPath()));
        args.addAll(sources);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    public static List<String> sources(File dir) throws Exception {
        List<String> r = new ArrayList<String>();
        for (Object p : Files.walk(dir.toPath()).toArray()) {
            if (p.toString().endsWith(".java")) r.add(p.toString());
        }
        return r;
    }

    static ChildJvm convert(File classDir, File expDir, String... args) throws Exception {
        return convert(classDir, expDir.getPath(), out, args);
    }

    public static ChildJvm convert(File classDir, String expPath, File outDir, String... args) throws Exception {
        List<String> a = new ArrayList<String>(Arrays.asList("-noverify", "-classdir", classDir.getPath(),
                "-exportpath", expPath, "-d", outDir.getPath()));
        a.addAll(Arrays.asList(args));
        return ChildJvm.run("com.sun.javacard.converter.ConverterHarness", a.toArray(new String[0]));
    }

    static String jca(String pkg) throws Exception {
        return new String(Files.readAllBytes(new File(out, pkg + "/javacard/" + pkg + ".jca").toPath()));
    }

    @BeforeClass
    public static void setUp() throws Exception {
        api = tmp.newFolder("api");
        exp = tmp.newFolder("exp");
        classes = tmp.newFolder("classes");
        out = tmp.newFolder("out");
        javac(api, api, sources(new File("stubs/api")));
        File big = new File(tmp.newFolder("big", "big"), "Big.java");
        StringBuilder sb = new StringBuilder("package big; public class Big { static short f() { short v0 = 0;");
        for (int i = 1; i < 300; i++) sb.append(" short v" + i + " = v" + (i - 1) + ";");
        FileWriter w = new FileWriter(big);
        w.write(sb.append(" return v299; } }").toString());
        w.close();
        List<String> s = sources(new File("src/test/resources/converter"));
        s.add(big.getPath());
        javac(classes, api, s);
        File lib = out;
        out = exp;
        assertEquals(0, convert(api, exp, "-out", "EXP", "java.lang", "0xA0:0x0:0x0:0x0:0x62:0x0:0x1", "1.0").status);
        assertEquals(0, convert(api, exp, "-out", "EXP", "javacard.framework", "0xA0:0x0:0x0:0x0:0x62:0x1:0x1", "1.0").status);
        out = lib;
        hello = convert(classes, exp, "-out", "EXP", "JCA", "-applet", AID + ":0x1", "hello.Hello", "hello", AID, "1.0");
    }

    static EfMethod method(EfClass c, String name) {
        for (EfMethod m : c.methods) {
            if (m.name().equals(name)) return m;
        }
        return null;
    }

    static EfField field(EfClass c, String name) {
        for (EfField f : c.fields) {
            if (f.name().equals(name)) return f;
        }
        return null;
    }

    @Test
    public void writesExportFileWithTokens() throws Exception {
        assertEquals(hello.err, 0, hello.status);
        ExportFile fw = ExportFile.readFromFile(new File(exp, "javacard/framework/javacard/framework.exp"));
        ExportFile ef = ExportFile.readFromFile(new File(out, "hello/javacard/hello.exp"));
        EfClass applet = fw.findClassByName("javacard/framework/Applet");
        EfClass counter = ef.findClassByName("hello/Counter");
        EfClass c = ef.findClassByName("hello/Hello");
        assertEquals(0, counter.token);
        assertEquals(1, c.token);
        // an override keeps its token; a new method follows all inherited ones
        assertEquals(method(applet, "process").token, method(c, "process").token);
        // Object.equals and the seven virtual methods of Applet hold 0..7
        assertEquals(8, method(c, "next").token);
        // static tokens: the protected constructor, then install
        assertEquals(1, method(c, "install").token);
        assertEquals(null, method(c, "reset"));
        assertEquals(0, field(c, "count").token);
        assertEquals(0, field(c, "calls").token);
        assertEquals(0xFF, field(c, "INS_COUNT").token);
        assertEquals(Arrays.asList("javacard/framework/Applet", "java/lang/Object"), Arrays.asList(c.superNames()));
    }

    @Test
    public void exportMapKeepsTokens() throws Exception {
        File src = new File(tmp.newFolder("src2", "hello"), "Hello.java");
        String s = new String(Files.readAllBytes(new File("src/test/resources/converter/hello/Hello.java").toPath()));
        s = s.replace("public short next() {", "public void extra() {}\n public short next() {");
        Files.write(src.toPath(), s.replace("public short count;", "public short added;\n public short count;").getBytes());
        File c2 = tmp.newFolder("classes2");
        javac(c2, api, Arrays.asList(src.getPath(), "src/test/resources/converter/hello/Counter.java"));
        File o2 = tmp.newFolder("out2");
        ChildJvm r = convert(c2, exp + File.pathSeparator + out, o2, "-nobanner", "-exportmap", "-out", "EXP", "hello",
                AID, "1.1");
        assertEquals(r.err, 0, r.status);
        assertFalse(r.out, r.out.contains(ToolsVersion.getCopyrightBanner()));
        EfClass c = ExportFile.readFromFile(new File(o2, "hello/javacard/hello.exp")).findClassByName("hello/Hello");
        assertEquals(8, method(c, "next").token);
        assertEquals(9, method(c, "extra").token);
        assertEquals(0, field(c, "count").token);
        assertEquals(1, field(c, "added").token);
    }

    @Test
    public void writesJcaFile() throws Exception {
        String s = jca("hello");
        assertTrue(s, s.contains("  applet 0xa0:0x00:0x00:0x00:0x62:0x03:0x01:0x01 hello/Hello\n"));
        assertTrue(s, s.contains(" virtualMethodRef javacard/framework/APDU@0.3 getBuffer ()[B 1\n"));
        assertTrue(s, s.contains("    implements hello/Counter 8\n"));
        assertTrue(s, s.contains("    packageMethodTable 0 hello/Hello.reset()V\n"));
        assertTrue(s, s.contains("    field private data [B 1\n"));
        // a class named only in a descriptor still appears with its tokens
        assertTrue(s, s.contains(" classRef javacard/framework/AID@0.2\n"));
        assertTrue(s, s.contains("    field static table [B - = { 1 2 3 }\n"));
        // the loop of sum: short arithmetic, the i2s casts gone
        assertTrue(s, s.contains("      sload_1\n      sload 4\n      sadd\n      baload\n      sadd\n      sstore_3\n"));
        assertTrue(s, s.contains("      slookupswitch L5 2 16 L0 32 L4\n"));
        assertTrue(s, s.contains("    L5: sspush 27904\n"));
        assertTrue(s, s.contains("      catch L0 L1 L2 15\n"));
        assertTrue(s, s.contains("      dup_x 0x12\n"));
        assertFalse(s, s.contains("i2s"));
    }

    @Test
    public void intNeedsOptionI() throws Exception {
        ChildJvm r = convert(classes, exp, "-out", "JCA", "ints", AID, "1.0");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("int is not supported without the -i option"));
        r = convert(classes, exp, "-i", "-out", "JCA", "ints", AID, "1.0");
        assertEquals(r.err, 0, r.status);
        String s = jca("ints");
        assertTrue(s, s.contains(" 1.0 int {\n"));
        assertTrue(s, s.contains("      sload_0\n      s2i\n      sload_1\n      s2i\n      imul\n      istore_2\n"));
        assertTrue(s, s.contains("      iload_2\n      iconst_4\n      ishr\n      i2s\n      sreturn\n"));
    }

    @Test
    public void rejectsInput() throws Exception {
        ChildJvm r = convert(classes, exp, "-out", "EXP", "longs", AID, "1.0");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("longs.Longs.total: unsupported type"));
        r = convert(classes, tmp.newFolder("none"), "-out", "EXP", "hello", AID, "1.0");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("framework.exp of package javacard.framework not found"));
        r = convert(classes, exp, "-out", "EXP", "hello", "0xA0:0x0", "1.0");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("0xA0:0x0"));
        r = convert(classes, exp, "-out", "JCA", "big", AID, "1.0");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("big.Big.f()S: method too large"));
    }

    @Test
    public void outputKindsAfterThePackage() throws Exception {
        File o = tmp.newFolder("outLast");
        ChildJvm r = convert(classes, exp.getPath(), o, "hello", AID, "1.0", "-out", "EXP");
        assertEquals(r.err, 0, r.status);
        assertTrue(new File(o, "hello/javacard/hello.exp").exists());
        assertFalse(new File(o, "hello/javacard/hello.jca").exists());
    }

    static ChildJvm run(String... args) throws Exception {
        return ChildJvm.run("com.sun.javacard.converter.ConverterHarness", args);
    }

    static byte[] entry(File zip, String name) throws Exception {
        ZipFile z = new ZipFile(zip);
        try {
            assertNotNull(name, z.getEntry(name));
            return z.getInputStream(z.getEntry(name)).readAllBytes();
        } finally {
            z.close();
        }
    }

    @Test
    public void debugComponentAndCapComponents() throws Exception {
        File o = tmp.newFolder("debug");
        ChildJvm r = run("-debug", "-classdir", classes.getPath(), "-exportpath", exp.getPath(), "-d", o.getPath(),
                "-applet", AID + ":0x1", "hello.Hello", "hello", AID, "1.0");
        assertEquals(r.err, 0, r.status);
        File cap = new File(o, "hello/javacard/hello.cap");
        String d = new String(entry(cap, "hello/javacard/Debug.cap"), "ISO-8859-1");
        assertTrue(d.startsWith("\u000c") && d.contains("Hello.java") && d.contains("(Ljavacard/framework/APDU;)V"));
        // format 2.2, so the verifier of the run above checked the Debug component
        assertEquals(2, entry(cap, "hello/javacard/Header.cap")[7]);
        assertFalse(new File(o, "hello/javacard/debug.cap").exists());

        File c2 = tmp.newFolder("components", "hello", "javacard").getParentFile().getParentFile();
        for (String n : new String[] { "Hello", "Counter" }) {
            Files.copy(new File(classes, "hello/" + n + ".class").toPath(), new File(c2, "hello/" + n + ".class").toPath());
        }
        String[] names = { "Header", "Directory", "Applet", "Import", "ConstantPool", "Class", "Method", "StaticField",
                           "RefLocation", "Export", "Descriptor", "Debug" };
        for (String n : names) {
            Files.write(new File(c2, "hello/javacard/" + n + ".cap").toPath(), entry(cap, "hello/javacard/" + n + ".cap"));
        }
        File o2 = tmp.newFolder("fromComponents");
        r = convert(c2, exp.getPath(), o2, "-usecapcomponents", "-applet", AID + ":0x1", "hello.Hello", "hello", AID, "1.0");
        assertEquals(r.err, 0, r.status);
        for (String n : names) {
            String e = "hello/javacard/" + n + ".cap";
            assertTrue(e, Arrays.equals(entry(cap, e), entry(new File(o2, "hello/javacard/hello.cap"), e)));
        }
    }

    @Test
    public void abstractClassLeavesInterfaceMethodsToSubclasses() throws Exception {
        ChildJvm r = run("-classdir", classes.getPath(), "-exportpath", exp.getPath(), "-d", tmp.newFolder("shapes").getPath(),
                "-out", "CAP", "EXP", "JCA", "shapes", "0xA0:0x0:0x0:0x0:0x62:0x3:0x2", "1.0");
        // the CAP verifier ran on the CAP
        assertEquals(r.err, 0, r.status);
    }

    /** convert with jc.home at a folder whose lib/api_connected.jar holds the stand-in API. */
    static ChildJvm convertWithProxies(File classDir, String expPath, File outDir, String... args) throws Exception {
        File home = new File(tmp.getRoot(), "home");
        if (new File(home, "lib").mkdirs()) {
            assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf",
                    new File(home, "lib/api_connected.jar").getPath(), "-C", api.getPath(), "."));
        }
        String jcHome = System.getProperty("jc.home");
        System.setProperty("jc.home", home.getPath());
        try {
            return convert(classDir, expPath, outDir, args);
        } finally {
            if (jcHome == null) System.clearProperty("jc.home"); else System.setProperty("jc.home", jcHome);
        }
    }

    @Test
    public void proxiesForShareableInterfaces() throws Exception {
        File o = tmp.newFolder("proxies");
        File keep = new File(tmp.getRoot(), "keep");
        ChildJvm r = convertWithProxies(classes, exp.getPath(), o, "-useproxyclass", "-keepproxysource", keep.getPath(),
                "-applet", AID + ":0x1", "hello.Hello", "hello", AID, "1.0");
        assertEquals(r.err, 0, r.status);
        File cap = new File(o, "hello/javacard/hello.cap");
        entry(cap, "APPLET-INF/classes/hello/proxy/Proxy1.class");
        String xml = new String(entry(cap, "META-INF/javacard.xml"));
        assertTrue(xml, xml.contains("<class name=\"hello.proxy.Proxy1\"/>") && xml.contains("<class name=\"hello.Counter\"/>"));
        String src = new String(Files.readAllBytes(new File(keep, "hello/proxy/Proxy1.java").toPath()));
        assertTrue(src, src.contains("implements hello.Counter") && src.contains("return ((hello.Counter) target).next();"));
        assertFalse(new File(o, "hello/proxy").exists());
    }

    @Test
    public void proxyStubsStayOutOfTheUsersFolders() throws Exception {
        File o = tmp.newFolder("bank");
        assertEquals(0, convert(classes, exp.getPath(), o, "-out", "EXP", "app.bank", "0xA0:0x0:0x0:0x0:0x62:0x3:0x3", "1.0").status);
        File bank = new File(classes, "app/bank/Bank.class");
        byte[] before = Files.readAllBytes(bank.toPath());
        // the output goes to the class root, as without -d
        ChildJvm r = convertWithProxies(classes, exp + File.pathSeparator + o, classes, "-useproxyclass", "-applet",
                "0xA0:0x0:0x0:0x0:0x62:0x3:0x4:0x1", "app.client.Client", "app.client", "0xA0:0x0:0x0:0x0:0x62:0x3:0x4", "1.0");
        assertEquals(r.err, 0, r.status);
        entry(new File(classes, "app/client/javacard/client.cap"), "APPLET-INF/classes/app/client/proxy/Proxy1.class");
        assertFalse(new File(classes, "app/bank/Bank.java").exists());
        assertTrue(Arrays.equals(before, Files.readAllBytes(bank.toPath())));
    }

    @Test
    public void interfacesOfAnotherPackage() throws Exception {
        File o = tmp.newFolder("server");
        // an interface-only package: Shareable alone imports javacard.framework, and the CAP verifies
        ChildJvm r = run("-classdir", classes.getPath(), "-exportpath", exp.getPath(), "-d", o.getPath(), "-out", "CAP",
                "EXP", "JCA", "app.bank", "0xA0:0x0:0x0:0x0:0x62:0x3:0x5", "1.0");
        assertEquals(r.err, 0, r.status);
        r = convert(classes, exp + File.pathSeparator + o, o, "-out", "JCA", "-applet", "0xA0:0x0:0x0:0x0:0x62:0x3:0x6:0x1",
                "app.server.Server", "app.server", "0xA0:0x0:0x0:0x0:0x62:0x3:0x6", "1.0");
        assertEquals(r.err, 0, r.status);
        String s = new String(Files.readAllBytes(new File(o, "app/server/javacard/server.jca").toPath()));
        assertTrue(s, s.contains("  class public shareable app/server/Server 0 ")
                && s.contains("    implements javacard/framework/Shareable@0.1\n"));
    }

    @Test
    public void maskAndConfig() throws Exception {
        ChildJvm r = convert(classes, exp, "-mask", "hello", AID, "1.0");
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("-mask"));
        File o = tmp.newFolder("config");
        File f = new File(tmp.getRoot(), "options.txt");
        Files.write(f.toPath(), ("-noverify -classdir " + classes + " -exportpath " + exp + "\n-d \"" + o + "\" -out EXP JCA\n"
                + "-applet " + AID + ":0x1 hello.Hello hello " + AID + " 1.0\n").getBytes());
        r = run("-config", f.getPath());
        assertEquals(r.err, 0, r.status);
        for (String n : new String[] { "hello/javacard/hello.exp", "hello/javacard/hello.jca" }) {
            assertTrue(n, Arrays.equals(Files.readAllBytes(new File(out, n).toPath()), Files.readAllBytes(new File(o, n).toPath())));
        }
    }

    @Test
    public void signsTheCap() throws Exception {
        String ks = new File(tmp.getRoot(), "ks.p12").getPath();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", ks, "-storepass", "secret", "-keypass", "secret", "-alias", "me", "-keyalg", "EC",
                "-dname", "CN=test", "-validity", "2").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        File o = tmp.newFolder("signed");
        ChildJvm r = convert(classes, exp.getPath(), o, "-sign", "-keystore", ks, "-storepass", "secret", "-alias", "me",
                "-passkey", "secret", "hello", AID, "1.0");
        assertEquals(r.out + r.err, 0, r.status);
        Properties sig = new Properties();
        sig.load(new FileInputStream(new File(o, "hello/javacard/hello.signature")));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(hex(sig.getProperty("certificate")))));
        s.update(Files.readAllBytes(new File(o, "hello/javacard/hello.cap").toPath()));
        assertTrue(s.verify(hex(sig.getProperty("signature"))));
    }

    static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }
}

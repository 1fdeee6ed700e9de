/*
 * Tests the normalizer command, which takes a CAP file and export files and writes class files
 * plus a CAP module. makeApi runs once for the class. It compiles the API sources into api and
 * converts the java.lang and javacard.framework export files into exp, which every later
 * conversion and normalize run searches. Each naming test compiles small packages and converts
 * them to CAP and EXP with ConverterTest.convert. It then runs normalize in a child JVM and either
 * reads the produced classes with BCEL or checks the produced CAP with the packager's validate
 * command. The last test only checks that bad inputs end with status 1 and a message.
 */
package com.sun.javacard.normalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.converter.ConverterTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NormalizerTest {

    /**
     * Shared by all tests and by makeApi, so each test names its folders differently.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String MAIN = "com.sun.javacard.normalizer.Main";
    static final String AID = "0xA0:0x0:0x0:0x0:0x62:0x3:0x2";
    /**
     * limit is a public static field and helper a package-private static method; the writes test
     * expects helper to get a generated name rather than an exported one.
     */
    static final String WALLET = "package wallet; import javacard.framework.*;"
            + " public class Wallet extends Applet { public static short limit; public short balance;"
            + " protected Wallet() { register(); }"
            + " public static void install(byte[] b, short o, byte l) { new Wallet(); }"
            + " public void process(APDU apdu) { balance = helper(apdu.getBuffer()[0]); }"
            + " public short credit(short v) { balance += v; return balance; }"
            + " static short helper(short v) { return (short) (v + limit); } }";

    /**
     * Joins each method's name and signature, or each field's name, followed by one space, for
     * example <init>()V then a space. Any element that is not a BCEL Method is cast to Field.
     */
    static String names(Object[] members) {
        StringBuilder sb = new StringBuilder();
        for (Object m : members) {
            sb.append(m instanceof Method ? ((Method) m).getName() + ((Method) m).getSignature()
                    : ((Field) m).getName()).append(' ');
        }
        return sb.toString();
    }

    /**
     * A non-zero status fails with the child's stdout and stderr as the message.
     */
    static void convert(File classes, File exp, File out, String... args) throws Exception {
        ChildJvm r = ConverterTest.convert(classes, exp.getPath(), out, args);
        assertEquals(r.out + r.err, 0, r.status);
    }

    /** The stand-in API's classes in api and its export files in exp, made once for the class. */
    static File api, exp;

    @BeforeClass
    public static void makeApi() throws Exception {
        api = tmp.newFolder("api");
        exp = tmp.newFolder("exp");
        ConverterTest.javac(api, api, ConverterTest.sources(new File("stubs/api")));
        // exp serves as both export path and output folder, so this run can find the java.lang
        // export file written just before.
        convert(api, exp, exp, "-out", "EXP", "java.lang", "0xA0:0x0:0x0:0x0:0x62:0x0:0x1", "1.0");
        convert(api, exp, exp, "-out", "EXP", "javacard.framework", "0xA0:0x0:0x0:0x0:0x62:0x1:0x1", "1.0");
    }

    @Test
    public void writesClassFilesOfConvertedApplet() throws Exception {
        File classes = tmp.newFolder("classes"), in = tmp.newFolder("in"), out = tmp.newFolder("out");
        // newFolder with src and wallet makes nested folders, so the source sits under a folder
        // named after its package.
        File src = new File(tmp.newFolder("src", "wallet"), "Wallet.java");
        Files.write(src.toPath(), WALLET.getBytes());
        ConverterTest.javac(classes, api, Arrays.asList(src.getPath()));
        // -out CAP EXP writes both the CAP and the package's own export file, which normalize
        // reads through -f.
        convert(classes, exp, in, "-out", "CAP", "EXP", "-applet", AID + ":0x1", "wallet.Wallet", "wallet", AID, "1.0");
        File cap = new File(in, "wallet/javacard/wallet.cap");
        String walletExp = new File(in, "wallet/javacard/wallet.exp").getPath();

        File keep = tmp.newFolder("keep");
        // -i is the input CAP, -p the API export folder, -f the package's own export file, -o the
        // output folder and -k the folder where the input's components are unpacked.
        ChildJvm r = ChildJvm.run(MAIN, "normalize", "-i", cap.getPath(), "-p", exp.getPath(), "-f", walletExp,
                "-o", out.getPath(), "-k", keep.getPath());
        assertEquals(r.out + r.err, 0, r.status);
        // the module holds the input's components unchanged; -k unpacks them
        JarFile input = new JarFile(cap), module = new JarFile(new File(out, "wallet/javacard/wallet.cap"));
        // The ten components named here are compared byte for byte across the input, the module
        // and the unpacked folder.
        for (String name : new String[] { "Header", "Directory", "Applet", "Import", "ConstantPool", "Class",
            "Method", "StaticField", "RefLocation", "Descriptor" }) {
            byte[] component = input.getInputStream(input.getEntry("wallet/javacard/" + name + ".cap")).readAllBytes();
            assertArrayEquals(name, component,
                    module.getInputStream(module.getEntry("wallet/javacard/" + name + ".cap")).readAllBytes());
            assertArrayEquals(name, component,
                    Files.readAllBytes(new File(keep, "wallet/javacard/" + name + ".cap").toPath()));
        }
        input.close();
        module.close();
        JavaClass c = new ClassParser(new File(out, "wallet/Wallet.class").getPath()).parse();
        // BCEL reports class names with dots.
        assertEquals("javacard.framework.Applet", c.getSuperclassName());
        // names from the export file, the static field from the static token space; helper is not exported
        String methods = names(c.getMethods());
        // Methods must appear in this order, with helper given a generated name beginning with
        // smethod_token255_ in place of its source name.
        assertTrue(methods, methods.startsWith("<init>()V install([BSB)V process(Ljavacard/framework/APDU;)V"
                + " credit(S)S smethod_token255_"));
        // Exactly two fields, limit then balance, in that order.
        assertEquals("limit balance ", names(c.getFields()));
    }

    @Test
    public void namesInterfaceMethodsOfThePackageLikeTheirImplementations() throws Exception {
        File classes = tmp.newFolder("shopclasses"), in = tmp.newFolder("shopin"), src = tmp.newFolder("shopsrc", "shop2");
        // Hidden is a package-private interface that Shop implements through its public tick.
        Files.write(new File(src, "Hidden.java").toPath(), "package shop2; interface Hidden { void tick(); }".getBytes());
        Files.write(new File(src, "Shop.java").toPath(), ("package shop2; import javacard.framework.*;"
                + " public class Shop extends Applet implements Hidden { short n; public void tick() { n++; }"
                + " public static void install(byte[] b, short o, byte l) { new Shop().register(); }"
                + " public void process(APDU apdu) { tick(); } }").getBytes());
        ConverterTest.javac(classes, api, ConverterTest.sources(src));
        String aid = "0xA0:0x0:0x0:0x0:0x62:0x3:0x1:0xE";
        convert(classes, exp, in, "-out", "CAP", "EXP", "-applet", aid + ":0x1", "shop2.Shop", "shop2", aid, "1.0");
        String cap = new File(in, "shop2/javacard/shop2.cap").getPath();
        // Hidden.tick and Shop.tick get one name: tick from shop2.exp with -f, a generated one without
        String[][] runs = { { "-f", new File(in, "shop2/javacard/shop2.exp").getPath() }, {} };
        for (int i = 0; i < runs.length; i++) {
            File out = tmp.newFolder();
            List<String> a = new ArrayList<String>(Arrays.asList("normalize", "-i", cap, "-p", exp.getPath(),
                    "-o", out.getPath()));
            a.addAll(Arrays.asList(runs[i]));
            ChildJvm r = ChildJvm.run(MAIN, a.toArray(new String[0]));
            assertEquals(r.out + r.err, 0, r.status);
            // validate with type classic-applet and the API export path must accept the CAP that
            // normalize wrote.
            r = ChildJvm.run("com.sun.javacard.packager.Main", "validate", "-t", "classic-applet", "-e", exp.getPath(),
                    new File(out, "shop2/javacard/shop2.cap").getPath());
            assertEquals(r.out + r.err, 0, r.status);
        }
    }

    @Test
    public void namesSuperinterfacesAndInheritedImplementations() throws Exception {
        File classes = tmp.newFolder("m7classes"), in = tmp.newFolder("m7in"), src = tmp.newFolder("m7src");
        // Each row gives package, class and body. In m7 the package-private L extends the public
        // A; in ap, Impl gets val only from Base.
        String[][] files = { { "m7", "A", "public interface A { short a(); }" },
            { "m7", "L", "interface L extends A { boolean c(); }" },
            { "m7", "C", "public class C implements L { public short a() { return 1; } public boolean c() { return true; } }" },
            { "ap", "Base", "public class Base { public short val() { return 1; } }" },
            { "ap", "Valued", "interface Valued { short val(); }" },
            { "ap", "Impl", "public class Impl extends Base implements Valued { }" } };
        for (String[] f : files) {
            new File(src, f[0]).mkdirs();
            // The package clause is prepended, and the file goes under the folder of its package.
            Files.write(new File(src, f[0] + "/" + f[1] + ".java").toPath(), ("package " + f[0] + "; " + f[2]).getBytes());
        }
        ConverterTest.javac(classes, api, ConverterTest.sources(src));
        // an interface descriptor among the implementers, and Valued.val implemented by Base.val
        for (String p : new String[] { "m7", "ap" }) {
            // Each package is converted without an applet; only the last AID byte differs between
            // the two.
            convert(classes, exp, in, "-out", "CAP", "EXP", p, "0xA0:0x0:0x0:0x0:0x62:0x3:" + (p.equals("m7") ? "0x6" : "0x16"),
                    "1.0");
            File out = tmp.newFolder();
            ChildJvm r = ChildJvm.run(MAIN, "normalize", "-i", new File(in, p + "/javacard/" + p + ".cap").getPath(),
                    "-p", exp.getPath(), "-f", new File(in, p + "/javacard/" + p + ".exp").getPath(), "-o", out.getPath());
            assertEquals(r.out + r.err, 0, r.status);
            // classic-lib is used because neither package has an applet.
            r = ChildJvm.run("com.sun.javacard.packager.Main", "validate", "-t", "classic-lib", "-e", exp.getPath(),
                    new File(out, p + "/javacard/" + p + ".cap").getPath());
            assertEquals(r.out + r.err, 0, r.status);
        }
    }

    @Test
    public void namesOverridingMethodsLikeTheMethodsTheyOverride() throws Exception {
        File classes = tmp.newFolder("ovclasses"), in = tmp.newFolder("ovin"), src = tmp.newFolder("ovsrc", "ov");
        // Shape and Base are abstract roots; Sq, Big and Twig override methods, Leaf overrides
        // only id, and Big also implements the interface Sized.
        String[][] files = { { "Shape", "public abstract class Shape { public abstract short area(); abstract short kind();"
                + " short size() { return 0; } }" },
            { "Sq", "public class Sq extends Shape { public short area() { return 4; } short kind() { return 1; }"
                + " short size() { return 2; } }" },
            { "Big", "public class Big extends Sq implements Sized { public short area() { return 9; } short kind() { return 3; } }" },
            { "Sized", "interface Sized { short area(); }" },
            { "Base", "public abstract class Base { public abstract byte id(); short rank() { return 0; } }" },
            { "Leaf", "public class Leaf extends Base { public byte id() { return 7; } }" },
            { "Twig", "public class Twig extends Leaf { public byte id() { return 8; } short rank() { return 5; } }" } };
        for (String[] f : files) {
            // All files go into package ov, in the ov folder made above.
            Files.write(new File(src, f[0] + ".java").toPath(), ("package ov; " + f[1]).getBytes());
        }
        ConverterTest.javac(classes, api, ConverterTest.sources(src));
        convert(classes, exp, in, "-out", "CAP", "EXP", "ov", "0xA0:0x0:0x0:0x0:0x62:0x3:0x1:0x9", "1.0");
        // every method of Sq, Big, Leaf and Twig has the name of the superclass method it overrides, with -f
        // and without, also past the exported Leaf that does not declare rank; Sized.area shares it
        String[][] runs = { { "-f", new File(in, "ov/javacard/ov.exp").getPath() }, {} };
        for (String[] run : runs) {
            File out = tmp.newFolder();
            List<String> a = new ArrayList<String>(Arrays.asList("normalize", "-i", new File(in, "ov/javacard/ov.cap").getPath(),
                    "-p", exp.getPath(), "-o", out.getPath()));
            a.addAll(Arrays.asList(run));
            ChildJvm r = ChildJvm.run(MAIN, a.toArray(new String[0]));
            assertEquals(r.out + r.err, 0, r.status);
            // Only class files directly in the ov output folder are checked.
            for (File f : new File(out, "ov").listFiles((d, n) -> n.endsWith(".class"))) {
                JavaClass c = new ClassParser(f.getPath()).parse();
                String supers = "";
                // Walks up the superclass chain while it stays in package ov, collecting the names
                // of every method declared in the output class files of those superclasses. The
                // first superclass outside ov ends the walk.
                for (String s = c.getSuperclassName(); s.startsWith("ov."); ) {
                    JavaClass sc = new ClassParser(new File(out, s.replace('.', '/') + ".class").getPath()).parse();
                    supers += names(sc.getMethods());
                    s = sc.getSuperclassName();
                }
                // Classes whose direct superclass is outside ov, such as Shape, Base and the
                // interface Sized, collect nothing and are skipped.
                if (!supers.isEmpty()) {
                    for (Method m : c.getMethods()) {
                        // Each method, constructors included, must match the name and signature of
                        // a method in that chain. The trailing space stops a name from matching
                        // only the prefix of a longer one. For Twig the chain is Leaf then Base,
                        // so rank must carry the name Base gave it.
                        assertTrue(c.getClassName() + ": " + supers, supers.contains(m.getName() + m.getSignature() + " "));
                    }
                }
            }
        }
    }

    @Test
    public void helpNormalize() throws Exception {
        ChildJvm r = ChildJvm.run(MAIN, "help", "normalize");
        assertEquals(0, r.status);
        // The help text for normalize must list the --keepall option.
        assertTrue(r.out, r.out.contains("--keepall"));
    }

    @Test
    public void refusesMissingInputsAndExportFiles() throws Exception {
        // some.cap exists but is empty. That is enough for the -i existence check, and being a
        // file rather than a folder, it fails the -p check.
        File cap = tmp.newFile("some.cap");
        String none = new File(tmp.getRoot(), "none").getPath();
        // -v is accepted; the first run fails only for the missing -i
        String[][] runs = {
            { "-v" },
            { "-i", none },
            { "-i", cap.getPath(), "-f", none },
            { "-i", cap.getPath(), "-p", none },
            { "-i", cap.getPath(), "-p", cap.getPath() } };
        // messages[i] is the text expected on stderr for runs[i]; each run must also end with
        // status 1.
        String[] messages = { "not given or does not exist", "not given or does not exist",
            "export file given with -f does not exist", "export path " + none + " does not exist",
            cap.getPath() + " is not a folder" };
        for (int i = 0; i < runs.length; i++) {
            List<String> a = new ArrayList<String>(Arrays.asList("normalize"));
            a.addAll(Arrays.asList(runs[i]));
            ChildJvm r = ChildJvm.run(MAIN, a.toArray(new String[0]));
            assertEquals(1, r.status);
            assertTrue(r.err, r.err.contains(messages[i]));
        }
    }
}

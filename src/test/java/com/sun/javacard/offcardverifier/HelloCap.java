package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.converter.ConverterTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The converter's CAP (-noverify) of the applet in src/test/resources/converter/hello and the
 * export files of the stand-in API and of hello, made once per JVM under target/verifier-test. An instance
 * holds the component files of the CAP, to alter and write.
 */
class HelloCap {

    static final File DIR = new File("target/verifier-test");
    static File[] exps;
    private static File cap;

    Hashtable<String, byte[]> comps = new Hashtable<String, byte[]>();

    HelloCap() throws Exception {
        make();
        ZipFile zip = new ZipFile(cap);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry z = e.nextElement();
            if (z.getName().endsWith(".cap"))
                comps.put(z.getName().substring(z.getName().lastIndexOf('/') + 1, z.getName().length() - 4),
                          zip.getInputStream(z).readAllBytes());
        }
        zip.close();
    }

    private static synchronized void make() throws Exception {
        if (cap != null) return;
        File api = new File(DIR, "api"), classes = new File(DIR, "classes"), exp = new File(DIR, "exp");
        javac(api, api, "stubs/api");
        javac(classes, api, "src/test/resources/converter/hello");
        convert(api, exp, "-out", "EXP", "java.lang", "0xA0:0x0:0x0:0x0:0x62:0x0:0x1", "1.0");
        convert(api, exp, "-out", "EXP", "javacard.framework", "0xA0:0x0:0x0:0x0:0x62:0x1:0x1", "1.0");
        convert(classes, new File(DIR, "out"), "-applet", "0xA0:0x0:0x0:0x0:0x62:0x3:0x1:0x1", "hello.Hello",
                "hello", "0xA0:0x0:0x0:0x0:0x62:0x3:0x1", "1.2");
        exps = new File[] { new File(exp, "java/lang/javacard/lang.exp"),
                            new File(exp, "javacard/framework/javacard/framework.exp"),
                            new File(DIR, "out/hello/javacard/hello.exp") };
        cap = new File(DIR, "out/hello/javacard/hello.cap");
    }

    private static void javac(File out, File boot, String src) throws Exception {
        out.mkdirs();
        ConverterTest.javac(out, boot, ConverterTest.sources(new File(src)));
    }

    private static void convert(File classes, File out, String... args) throws Exception {
        ChildJvm r = ConverterTest.convert(classes, new File(DIR, "exp").getPath(), out, args);
        assertEquals(r.out + r.err, 0, r.status);
    }

    /** Writes the components under each package directory given (default hello). */
    File write(String... pkgs) throws Exception {
        File f = new File(DIR, "altered.cap");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        for (String pkg : pkgs.length == 0 ? new String[] { "hello" } : pkgs) {
            for (Enumeration<String> e = comps.keys(); e.hasMoreElements();) {
                String name = e.nextElement();
                zip.putNextEntry(new ZipEntry(pkg + "/javacard/" + name + ".cap"));
                zip.write(comps.get(name));
            }
        }
        zip.close();
        return f;
    }

    String verify(File... exps) throws Exception {
        return TestCap.verify(write(), null, exps);
    }

    String verify() throws Exception {
        return verify(exps);
    }

    /**
     * Offset in Method.cap of the first instruction with that opcode in the method of that
     * signature (e.g. "short()"; init for a constructor), or of its code if opcode is -1.
     */
    int find(String sig, boolean init, int opcode) throws Exception {
        assertEquals(null, verify());
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next()) {
            for (int i = 0; i < cd.methodCount(); i++) {
                MethodDescriptor md = cd.method(i);
                if (md.isInit() != init || md.isAbstract() || !md.type().toString().equals(sig)) continue;
                int code = md.methodOffset() + ((Cap.Method.u1(md.methodOffset()) & 0x80) != 0 ? 4 : 2);
                Safeptr p = Cap.Method.offset(code);
                for (int pc = 0; pc < md.bytecodeCount(); pc += Instr.decode(p, pc, md.bytecodeCount()).length())
                    if (opcode < 0 || p.u1(pc) == opcode) return code + 3 + pc;
            }
        }
        throw new AssertionError(sig);
    }

    /** Sets bytes of a component file (offsets count its tag and size). */
    HelloCap set(String comp, int ofs, int... values) {
        for (int i = 0; i < values.length; i++) comps.get(comp)[ofs + i] = (byte) values[i];
        return this;
    }
}

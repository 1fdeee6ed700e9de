package com.sun.javacard.offcardverifier;

import com.sun.javacard.exportfile.ExportFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small CAP file (format 2.2) of package test/app, written after the public CAP layout: applet
 * class A extends javacard.framework.Applet with <init> (Method offset 9, code 11), static
 * install(byte[],short,byte) (offset 16, code 18: new A, <init>, register(), s(3)) and static
 * short s(short) (offset 34, code 36: a loop, a stableswitch and a handler), plus export files of
 * the two packages it imports. info[tag] holds each component's info, to alter before write.
 */
class TestCap {

    static final byte[] LANG = { (byte) 0xA0, 0, 0, 0, 0x62, 0, 1 };
    static final byte[] FRAMEWORK = { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 };
    static final byte[] PKG = { (byte) 0xA0, 0, 0, 0, 0x62, 3, 1 };

    static final int[] M2 = { 0x03, 0x30, 0x1D, 0x1C, 0x6D, 7, 0x59, 1, 1, 0x70, 0xF9, 0x1D,
        0x73, 0, 15, 0, 0, 0, 1, 0, 11, 0, 13, 0x04, 0x78, 0x05, 0x78, 0x01, 0x93, 0x2C, 0x03, 0x78 };

    byte[][] info = new byte[13][];

    TestCap() {
        info[1] = b(0xDE, 0xCA, 0xFF, 0xED, 2, 2, 4, 0, 1, 7, PKG, "test/app");
        info[3] = b(1, 8, PKG, 1, 0, 16);
        info[4] = b(2, 0, 1, 7, LANG, 0, 1, 7, FRAMEWORK);
        info[5] = b(0, 6, 1, 0, 2, 0, 6, 0x81, 3, 0, 6, 0, 0, 9, 3, 0, 2, 1, 6, 0, 0, 34, 1, 0x80, 1, 0);
        info[6] = b(0, 0, 0, 0x81, 3, 0, 0xFF, 0, 2, 0, 0, 0);
        info[7] = b(1, 0, 36 + 27, 0x80, 2, 0, 36 + 29, 0, 5,
                    0x01, 0x10, 0x18, 0x8C, 0, 1, 0x7A,
                    0x02, 0x30, 0x8F, 0, 0, 0x3D, 0x8C, 0, 2, 0x8B, 0, 3, 0x06, 0x8D, 0, 4, 0x3B, 0x7A,
                    0x02, 0x11, M2);
        info[8] = new byte[10];
        info[9] = b(0, 0, 0, 5, 13, 6, 4, 3, 4);
        info[11] = b(1, 0, 1, 0, 2, 0, 0, 0, 0, 3,
                     0, 0x81, 0, 9, 0, 14, 0, 5, 0, 0, 0, 0,
                     1, 0x09, 0, 16, 0, 18, 0, 16, 0, 0, 0, 0,
                     2, 0x09, 0, 34, 0, 16, 0, 32, 0, 1, 0, 0,
                     0, 6, 0xFF, 0xFF, 0, 14, 0, 14, 0, 14, 0, 16, 0xFF, 0xFF,
                     1, 0x10, 2, 0x44, 4, 0xB4, 0x31);
        info[2] = new byte[33];
        directory();
    }

    /** Sets the component sizes and counts of the Directory from the other components. */
    void directory() {
        for (int tag = 1; tag <= 12; tag++) {
            int n = tag == 2 ? 33 : info[tag] == null ? 0 : info[tag].length;
            info[2][2 * tag - 2] = (byte) (n >> 8);
            info[2][2 * tag - 1] = (byte) n;
        }
        info[2][30] = 2;
        info[2][31] = 1;
    }

    /** Bytes from ints, byte arrays (with no length) and strings (with a u1 length before). */
    static byte[] b(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Integer) out.write((Integer) p);
            else if (p instanceof byte[]) out.write((byte[]) p, 0, ((byte[]) p).length);
            else if (p instanceof int[]) for (int i : (int[]) p) out.write(i);
            else {
                out.write(((String) p).length());
                out.write(((String) p).getBytes(), 0, ((String) p).length());
            }
        }
        return out.toByteArray();
    }

    /** Adds a Debug component naming the class, its source file and the lines of <init>. */
    TestCap debug() {
        info[12] = b(0, 3, 0, 10, "test/app/A".getBytes(), 0, 6, "A.java".getBytes(), 0, 3, "()V".getBytes(),
                     0, 0, 0, 1, 0, 0, 0, 1, 0, 2, 0xFF, 0xFF, 0, 1, 0, 0, 0, 0, 1,
                     0, 0, 0, 2, 0, 1, 0, 9, 2, 0, 5, 0, 0, 0, 1, 0, 0, 0, 4, 0, 7);
        directory();
        return this;
    }

    /** Writes app.cap with the components under each package directory given (default test/app). */
    File write(File dir, String... pkgs) throws Exception {
        File f = new File(dir, "app.cap");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        for (String pkg : pkgs.length == 0 ? new String[] { "test/app" } : pkgs) {
            for (int tag = 1; tag <= 12; tag++) {
                if (info[tag] == null) continue;
                zip.putNextEntry(new ZipEntry(pkg + "/javacard/" + Cap.NAMES[tag] + ".cap"));
                zip.write(b(tag, info[tag].length >> 8, info[tag].length & 0xFF, info[tag]));
            }
        }
        zip.close();
        return f;
    }

    /** Verifies the CAP with the export files given; returns the error message, or null. */
    String verify(File dir, File... exps) throws Exception {
        return verify(write(dir), null, exps);
    }

    static String verify(File cap, String pkg, File... exps) throws Exception {
        FileInputStream in = new FileInputStream(cap);
        try {
            Verifier.verifyCap(in, pkg, new Vector<File>(Arrays.asList(exps)));
            return null;
        } catch (VerifierError e) {
            return e.getMessage();
        } finally {
            in.close();
        }
    }

    /** java/lang: Object (token 0) and Throwable (1); javacard/framework: Applet (token 3). */
    static File[] exports(File dir) throws Exception {
        ExportFileWriter lang = new ExportFileWriter("java/lang", LANG, 1, 0, 1);
        lang.addClass(0, 1, "java/lang/Object", new String[0], new String[0]);
        lang.addMethod(0, 1, "<init>", "()V");
        lang.addMethod(0, 1, "equals", "(Ljava/lang/Object;)Z");
        lang.addClass(1, 1, "java/lang/Throwable", new String[] { "java/lang/Object" }, new String[0]);
        lang.addMethod(0, 1, "<init>", "()V");
        ExportFileWriter fw = new ExportFileWriter("javacard/framework", FRAMEWORK, 1, 0, 1);
        fw.addClass(3, 0x401, "javacard/framework/Applet", new String[] { "java/lang/Object" }, new String[0]);
        fw.addMethod(0, 4, "<init>", "()V");
        fw.addMethod(1, 1, "register", "()V");
        return new File[] { exp(dir, "lang.exp", lang), exp(dir, "framework.exp", fw) };
    }

    private static File exp(File dir, String name, ExportFileWriter w) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        w.write(out);
        out.close();
        return f;
    }
}

/*
 * Assembles JCA source held in a string, links it and builds CAP components from the result,
 * checking their bytes against expected hex. assemble feeds the text to the Parser, whose package
 * declaration is read through static members, and then runs CapLinker. Problems found in linking
 * are counted in the static Globals.errors, which every test starts from zero. Variants of the
 * applet are made by replacing substrings of JCA.
 */
package com.sun.javacard.jcasm;

import static org.junit.Assert.*;

import com.sun.javacard.jcasm.cap.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.Test;

public class AssemblerTest {

    /**
     * Operands in the method bodies are constant pool indices, such as invokespecial 0 and new 2.
     * Other tests alter this text with String.replace, which leaves it unchanged when the old text
     * is absent, so those substrings must stay exactly as they are.
     */
    static final String JCA = "package a/b 0xa0:0x00:0x00:0x00:0x62:0x03:0x01 1.0 {\n"
        + "  import java/lang 0xa0:0x00:0x00:0x00:0x62:0x00:0x01 1.0\n"
        + "  import javacard/framework 0xa0:0x00:0x00:0x00:0x62:0x01:0x01 1.2\n"
        + "  applet 0xa0:0x00:0x00:0x00:0x62:0x03:0x01:0x01 a/b/Hello\n"
        + "  constantPool {\n"
        + "    0 staticMethodRef javacard/framework/Applet@1.3 <init> ()V 0\n"
        + "    1 virtualMethodRef a/b/Hello register ()V 1\n"
        + "    2 classRef a/b/Hello\n"
        + "    3 staticMethodRef a/b/Hello <init> ()V -\n"
        + "    4 virtualMethodRef javacard/framework/APDU@1.10 getBuffer ()[B 1\n"
        + "    5 instanceFieldRef a/b/Hello count S 0\n"
        + "    6 staticMethodRef javacard/framework/ISOException@1.7 throwIt (S)V 1\n"
        + "    7 classRef javacard/framework/ISOException@1.7\n"
        + "    8 staticFieldRef a/b/Hello table [B -\n"
        + "  }\n"
        + "  class public a/b/Hello 0 extends javacard/framework/Applet@1.3 {\n"
        + "    publicMethodTable 7 a/b/Hello.process(Ljavacard/framework/APDU;)V\n"
        + "    packageMethodTable 0\n"
        + "    field private count S 0\n"
        + "    field private static table [B - = { 1 2 3 }\n"
        + "    method protected <init> ()V 0 1 0 {\n"
        + "      aload_0\n      invokespecial 0\n      aload_0\n      invokevirtual 1\n      return\n"
        + "    }\n"
        + "    method public static install ([BSB)V 1 2 0 {\n"
        + "      new 2\n      dup\n      invokespecial 3\n      pop\n      return\n"
        + "    }\n"
        + "    method public process (Ljavacard/framework/APDU;)V 7 2 1 {\n"
        + "      catch L0 L1 L3 7\n      line 12\n"
        + "      aload_1\n      invokevirtual 4\n      astore_2\n      aload_2\n      sconst_1\n"
        + "      baload\n      slookupswitch L2 1 16 L0\n"
        + "    L0: getfield_s_this 5\n      sconst_1\n      sadd\n      putfield_s_this 5\n"
        + "    L1: return\n"
        + "    L2: sspush 0x6d00 // ISO\n      invokestatic 6\n      return\n"
        + "    L3: astore_2\n      return\n"
        + "    }\n"
        + "  }\n"
        + "}\n";

    @Before
    public void reset() {
        // Globals.errors is static and would otherwise carry counts over from an earlier test.
        Globals.errors = 0;
    }

    static JCPackage assemble(String jca) throws ParseException {
        // The parser object is discarded; constructing it sets up the input that the static
        // PackageDeclaration call then reads.
        new Parser(new ByteArrayInputStream(jca.getBytes()));
        Parser.inputSpec = "t.jca";
        JCPackage pkg = Parser.PackageDeclaration();
        // Linking does not throw on bad references; it reports them and adds to Globals.errors.
        CapLinker.link(pkg);
        return pkg;
    }

    /**
     * Reads a big-endian unsigned 16-bit value. Masking with 0xFF stops negative bytes from
     * sign-extending, so the bytes 0x01 0x2C give 300.
     */
    static int u2(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    @Test
    public void componentsOfAnApplet() throws Exception {
        JCPackage pkg = assemble(JCA);
        assertEquals(0, Globals.errors);
        HeaderComponent header = new HeaderComponent(pkg, false);
        StaticFieldComponent sf = new StaticFieldComponent(pkg);
        MethodComponent method = new MethodComponent(pkg);
        // Each component's size lands in the directory slot for its own tag, not for its index in
        // this array, and null entries are skipped.
        Component[] all = { header, new AppletComponent(pkg), new ImportComponent(pkg),
            new ConstantPoolComponent(pkg), new ClassComponent(pkg), method, sf,
            new ReferenceLocationComponent(pkg), null, new DescriptorComponent(pkg) };
        byte[] dir = new DirectoryComponent(pkg, all, sf).toByteArray();
        assertEquals(2, dir[0]);
        // Every component starts with a tag byte and a two-byte size that counts only the bytes
        // after those three.
        assertEquals(dir.length - 3, u2(dir, 1));
        // The directory lists sizes from offset 3, two bytes per tag in order, so tag t sits at 3
        // + 2*(t-1); the directory itself, tag 2, is at offset 5.
        assertEquals(dir.length - 3, u2(dir, 3 + 2));
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                byte[] b = all[i].toByteArray();
                assertEquals(all[i].getTag(), b[0]);
                assertEquals(b.length - 3, u2(b, 1));
                // For example, a component with tag 4 must have its size at offset 9 of the
                // directory.
                assertEquals(b.length - 3, u2(dir, 3 + 2 * (b[0] - 1)));
            }
        }
        // 3 + 2*9 is the slot for tag 10, which is expected to hold size 0.
        assertEquals(0, u2(dir, 3 + 2 * 9));
        byte[] h = header.toByteArray();
        // Header bytes are compared from offset 3, just after the tag and size.
        assertEquals("decaffed01020400", hex(h, 3, 8));
        assertEquals("0107a0000000620301", hex(h, 11, 9));

        byte[] applet = all[1].toByteArray();
        assertEquals("0108a00000006203010" + "1", hex(applet, 3, 10));
        // The applet component gives install's offset in the method component right after the ten
        // bytes checked above, at offset 13.
        int install = pkg.getClass("a/b/Hello").getMethod("install", "([BSB)V").offset;
        assertEquals(install, u2(applet, 13));
        byte[] m = method.toByteArray();
        // install: header (max_stack 2, nargs 3, max_locals 0), new 2, dup, invokespecial 3
        assertEquals("0230" + "8f0002" + "3d" + "8c0003", hex(m, 3 + install, 9));
        // one handler, on process: ISOException catch type index 7
        assertEquals(1, m[3]);
        assertEquals(7, u2(m, 3 + 7));
        // static image: the array reference; its contents are initial values
        byte[] s = sf.toByteArray();
        assertEquals("0002" + "0001" + "0001" + "03" + "0003" + "010203" + "0000" + "0000", hex(s, 3, 16));
        // constant pool: external static method, internal class by offset
        byte[] cp = all[3].toByteArray();
        assertEquals("0009" + "06810300" + "03000001" + "01000000", hex(cp, 3, 14));
    }

    @Test
    public void shortBranchBecomesWideWhenFar() throws Exception {
        // The install body becomes sconst_0, ifeq L9, 200 nops, then L9: goto L8 and L8: return.
        StringBuffer b = new StringBuffer("sconst_0\nifeq L9\n");
        for (int i = 0; i < 200; i++) {
            b.append("nop\n");
        }
        b.append("L9: goto L8\nL8: return\n");
        JCPackage pkg = assemble(JCA.replace("      new 2\n      dup\n      invokespecial 3\n      pop\n      return\n", b.toString()));
        assertEquals(0, Globals.errors);
        byte[] code = pkg.getClass("a/b/Hello").getMethod("install", "([BSB)V").code;
        // The branch starts at offset 1 and takes 3 bytes, so after 200 one-byte nops L9 falls at
        // 204. The branch offset is therefore 204 - 1 = 203, too far for the one-byte form.
        assertEquals("03" + "98" + "00cb", hex(code, 0, 4));
        // The goto at 204 jumps 2 bytes to L8 at 206, so it keeps the short form.
        assertEquals("7002", hex(code, 204, 2));
    }

    @Test
    public void syntaxErrorNamesTheLine() {
        try {
            // classRefx is not a constant kind. It sits on the eighth line of JCA, counting the
            // package line as the first.
            assemble(JCA.replace("    2 classRef", "    2 classRefx"));
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("t.jca, line 8:"));
        }
    }

    @Test
    public void linkErrorsAreCounted() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Messages go to the captured stream so their text can be checked; the standard stream is
        // restored afterwards.
        Msg.setErr(new PrintStream(err));
        // Four changes: L1 loses its definition while the catch still names it, sadx is no
        // instruction, new gets an extra operand, and the public method table names a method that
        // does not exist. Together they must add up to four counted errors without an exception.
        assemble(JCA.replace("L1: return", "return").replace("sadd", "sadx")
                 .replace("new 2", "new 2 3").replace("Hello.process", "Hello.proc"));
        Msg.setErr(System.err);
        assertEquals(4, Globals.errors);
        assertTrue(err.toString(), err.toString().contains("label L1 is not defined"));
    }

    /**
     * Writes two lowercase hex digits for each of n bytes starting at from. The mask turns (byte)
     * 0xA0 into 160 so it prints as a0.
     */
    static String hex(byte[] b, int from, int n) {
        StringBuffer s = new StringBuffer();
        for (int i = from; i < from + n; i++) {
            s.append(String.format("%02x", b[i] & 0xFF));
        }
        return s.toString();
    }
}

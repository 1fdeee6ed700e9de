/*
 * Builds one export file for package a/b with ExportFileWriter and places it under the temporary
 * root in the folder layout the manager searches. The file holds class Base, with a method and a
 * constructor, and its subclass C, with a field. ExportFileManager then resolves names through
 * that root. It must find inherited methods, skip constructors and throw ConverterException for a
 * package it cannot find.
 */
package com.sun.javacard.exportfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lookups through -exportpath, in the layout dir/a/b/javacard/b.exp.
 */
public class ExportFileManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsClassMethodAndFieldThroughExportPath() throws Exception {
        ExportFileWriter w = new ExportFileWriter("a/b", new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 1 }, 1, 0, 1);
        w.addClass(0, 1, "a/b/Base", new String[] { "java/lang/Object" }, new String[0]);
        w.addMethod(0, 1, "foo", "(S)V");
        w.addMethod(0, 1, "<init>", "()V");
        w.addClass(1, 1, "a/b/C", new String[] { "a/b/Base", "java/lang/Object" }, new String[0]);
        w.addField(0, 1, "f", "[B", null);
        File f = new File(tmp.getRoot(), "a/b/javacard/b.exp");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        w.write(out);
        out.close();
        ConversionProfile cp = new ConversionProfile();
        // The temporary root is the second export path entry; the a/b/javacard/b.exp written
        // beneath it must still be found after x.jar.
        cp.export_path = new String[] { "x.jar", tmp.getRoot().getPath() };
        ExportFileManager m = new ExportFileManager(cp, null);

        assertEquals("a/b/Base", m.getClass("a/b/C").getSuperClassName());
        // inherited from a/b/Base
        assertEquals("foo(S)V", m.getMethod("a/b/C", "foo", "(S)V").getMethodSignature());
        // constructors are not inherited
        assertNull(m.getMethod("a/b/C", "<init>", "()V"));
        // Looking the field up through the manager gives a field equal to the one the class itself
        // returns.
        assertEquals(m.getClass("a/b/C").getField("f", "[B"), m.getField("a/b/C", "f", "[B"));
        // Only the one export file is loaded by these lookups.
        assertEquals(1, m.getExportFiles().length);
        try {
            m.getClass("c/d/E");
            fail();
        } catch (ConverterException e) {
            // linking.1: not found
        }
    }
}

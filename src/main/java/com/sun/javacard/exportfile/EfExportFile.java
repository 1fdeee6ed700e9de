package com.sun.javacard.exportfile;

import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The converter's view of an export file, read by the verifier's parser.
 */
public class EfExportFile {

    private ExportFile ef;

    private Hashtable<String, EfClass> classes = new Hashtable<String, EfClass>();

    /**
     * A wrong magic number gives a StreamCorruptedException.
     */
    public void parse(DataInputStream in) throws IOException {
        ef = ExportFile.read(in);
    }

    /**
     * Builds the name lookup of the classes; call after parse.
     */
    public void resolve() {
        for (com.sun.javacard.offcardverifier.exportfile.EfClass c : ef.classes) {
            classes.put(c.thisName(), new EfClass(c));
        }
    }

    /**
     * The package name in slash form.
     */
    public String getPackageName() {
        return ef.thisName();
    }

    public byte[] getAID() {
        return ef.aid();
    }

    /**
     * The version of the export file format, not of the package.
     */
    public int getMajorVersion() {
        return ef.fileMajorVersion();
    }

    public int getMinorVersion() {
        return ef.fileMinorVersion();
    }

    /**
     * The version of the package.
     */
    public int getPackageMajorVersion() {
        return ef.majorVersion();
    }

    public int getPackageMinorVersion() {
        return ef.minorVersion();
    }

    /**
     * The class of this slash-form name, or null.
     */
    public EfClass getClass(String name) {
        return classes.get(name);
    }
}

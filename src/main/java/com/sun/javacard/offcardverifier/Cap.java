/*
 * Reads a CAP file from a zip stream, groups the component entries by package directory, picks one
 * package and binds its component bytes to the static component objects that the rest of the
 * verifier reads. readComponents must run before any component or Classref code, because that code
 * reads the static fields it sets; a second call replaces them. Each entry's u1 tag and u2 size
 * header is checked and then stripped, so the component objects see only the info bytes.
 */
package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The CAP file being verified. Its components are read from the entries <code>dir/javacard/*.cap</code>
 * of a JAR file; each holds u1 tag, u2 size and the info bytes that the component objects view.
 */
public class Cap {
    public static HeaderComponent Header;
    public static DirectoryComponent Directory;
    public static AppletComponent Applet;
    public static ImportComponent Import;
    static ConstantPoolComponent ConstantPool;
    public static ClassComponent Class;
    static MethodComponent Method;
    static StaticFieldComponent StaticField;
    static RefLocComponent ReferenceLocation;
    static ExportComponent Export;
    public static DescriptorComponent Descriptor;
    static DebugComponent Debug;
    public static TypeDescriptor TypeDescr;
    /** The JAR directory of the package, before /javacard/, e.g. com/acme/wallet. */
    public static byte[] packageDirectory;
    static byte[] debugComponentDataBuffer;
    static int debugComponentTag = 12;
    static int capMinorVersion;
    /** Custom components read: tags (Integer) and sizes (Integer). */
    static Vector customTags = new Vector();
    static Vector customSizes = new Vector();

    /**
     * Indexed by tag; for tags 1 to 12 the entry's file name must match the name here.
     */
    static final String[] NAMES = { null, "Header", "Directory", "Applet", "Import", "ConstantPool",
        "Class", "Method", "StaticField", "RefLocation", "Export", "Descriptor", "Debug" };

    static void readComponents(File file) {
        try {
            // The stream is closed in the finally block even when reading throws; only IOException
            // is turned into Cap.1.
            FileInputStream in = new FileInputStream(file);
            try {
                readComponents(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new VerifierError("Cap.1", file, e.getMessage());
        }
    }

    static void readComponents(InputStream in) throws IOException {
        Hashtable packages = new Hashtable();
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            String name = e.getName();
            int j = name.lastIndexOf("/javacard/");
            // Only entries of the form dir/javacard/Name.cap are taken; j + 10 skips the 10
            // characters of "/javacard/", so a further slash means a deeper subdirectory and the
            // entry is skipped.
            if (e.isDirectory() || j < 0 || !name.endsWith(".cap") || name.indexOf('/', j + 10) >= 0)
                continue;
            byte[] data = zin.readAllBytes();
            String dir = name.substring(0, j);
            byte[][] comps = (byte[][]) packages.get(dir);
            if (comps == null) {
                // 256 slots let any u1 tag index the array directly, including custom tags 128 to
                // 255.
                comps = new byte[256][];
                packages.put(dir, comps);
            }
            // The big-endian u2 in bytes 1 and 2 must equal the remaining length; e.g. the bytes
            // 03 00 05 followed by 5 info bytes pass.
            if (data.length < 3 || ((data[1] & 0xFF) << 8 | (data[2] & 0xFF)) != data.length - 3)
                throw new VerifierError("Cap.2", name);
            int tag = data[0] & 0xFF;
            String file = name.substring(j + 10, name.length() - 4);
            // Tag 0 and tags 13 to 127 are rejected; tags 1 to 12 must match their name in NAMES,
            // while tags 128 and up may use any file name.
            if (tag == 0 || (tag < NAMES.length && !NAMES[tag].equals(file))
                || (tag >= NAMES.length && tag < 128))
                throw new VerifierError("Cap.3", name, tag);
            if (comps[tag] != null)
                throw new VerifierError("Cap.4", name);
            comps[tag] = new byte[data.length - 3];
            System.arraycopy(data, 3, comps[tag], 0, comps[tag].length);
        }
        if (packages.isEmpty())
            throw new VerifierError("Cap.5");
        String dir;
        // If a package name is given, its dotted form becomes the directory, e.g. com.acme.wallet
        // gives com/acme/wallet; otherwise the JAR must hold exactly one package.
        if (Verifier.packageName != null) {
            dir = Verifier.packageName.replace('.', '/');
            if (packages.get(dir) == null)
                throw new VerifierError("Cap.6", Verifier.packageName);
        } else {
            if (packages.size() > 1)
                throw new VerifierError("Cap.7");
            dir = (String) packages.keys().nextElement();
        }
        byte[][] c = (byte[][]) packages.get(dir);
        // Tags 1 to 11 are required except Applet (3) and Export (10); Debug (12) and custom
        // components are optional.
        for (int tag = 1; tag < 12; tag++)
            if (c[tag] == null && tag != 3 && tag != 10)
                throw new VerifierError("Cap.8", NAMES[tag]);
        packageDirectory = dir.getBytes();
        Header = new HeaderComponent(c[1]);
        // capMinorVersion decides the 2.2 layouts read by ClassComponent.start() and
        // ClassInfo.length().
        capMinorVersion = Header.minorVersion();
        Directory = new DirectoryComponent(c[2]);
        Applet = c[3] == null ? null : new AppletComponent(c[3]);
        Import = new ImportComponent(c[4]);
        ConstantPool = new ConstantPoolComponent(c[5]);
        Class = new ClassComponent(c[6]);
        Method = new MethodComponent(c[7]);
        StaticField = new StaticFieldComponent(c[8]);
        ReferenceLocation = new RefLocComponent(c[9]);
        Export = c[10] == null ? null : new ExportComponent(c[10]);
        Descriptor = new DescriptorComponent(c[11]);
        TypeDescr = Descriptor.typeDescriptor();
        // The Debug component is kept as raw bytes, and the Debug object is reset to null so no
        // view from a previous file remains.
        debugComponentDataBuffer = c[debugComponentTag];
        Debug = null;
        // Cleared so that a second readComponents call does not keep custom components from an
        // earlier file.
        customTags.clear();
        customSizes.clear();
        for (int tag = 128; tag < 256; tag++)
            if (c[tag] != null) addCustomComponent(c[tag], tag);
    }

    /** Records a component that the Directory must list among its custom components. */
    static void addCustomComponent(byte[] data, int tag) {
        customTags.add(new Integer(tag));
        customSizes.add(new Integer(data.length));
    }

    /** Size of the info of the component with that tag, 0 if absent. */
    static int sizeOf(int tag) {
        // Built on each call from the current static fields, so the sizes reflect the last
        // readComponents; an absent Applet or Export gives 0.
        Safeptr[] comps = { null, Header, Directory, Applet, Import, ConstantPool, Class, Method,
            StaticField, ReferenceLocation, Export, Descriptor };
        if (tag == debugComponentTag)
            return debugComponentDataBuffer == null ? 0 : debugComponentDataBuffer.length;
        return comps[tag] == null ? 0 : comps[tag].size();
    }
}

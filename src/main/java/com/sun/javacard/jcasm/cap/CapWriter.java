/*
 * Writes a Java Card CAP file as a JAR whose entries are all STORED, with size and CRC set before
 * each entry is written. There are three ways to build it: copy the component entries of an input
 * CAP, write freshly built component objects, or read the .cap files found under the class root.
 * All three use getJarManifest for the manifest and publishCommon for the descriptor XML, class
 * and proxy entries. Every entry goes through one of the addJarEntry overloads. The Debug
 * component is rebuilt by copying a serialized debug stream field by field and replacing its
 * offsets with those collected from the class, method and static field components.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

public class CapWriter {

    /**
     * Attribute names from TIMESTAMP through INTEGER_SUPPORT go into the per-package manifest
     * section, and the names declared after them go into the main section.
     */
    private static final Attributes.Name TIMESTAMP = new Attributes.Name("Java-Card-CAP-Creation-Time");
    private static final Attributes.Name CAP_FILE_VERSION = new Attributes.Name("Java-Card-CAP-File-Version");
    private static final Attributes.Name CONVERTER_VERSION = new Attributes.Name("Java-Card-Converter-Version");
    private static final Attributes.Name CONVERTER_PROVIDER = new Attributes.Name("Java-Card-Converter-Provider");
    private static final Attributes.Name PACKAGE_VERSION = new Attributes.Name("Java-Card-Package-Version");
    private static final Attributes.Name PACKAGE_NAME = new Attributes.Name("Java-Card-Package-Name");
    private static final Attributes.Name PACKAGE_AID = new Attributes.Name("Java-Card-Package-AID");
    private static final Attributes.Name INTEGER_SUPPORT =
      new Attributes.Name("Java-Card-Integer-Support-Required");
  
    private static final Attributes.Name CREATED_BY =
      new Attributes.Name("Created-By");
        
    private static final Attributes.Name JCRD_VERSION =
      new Attributes.Name("Runtime-Descriptor-Version");
  
    private static final Attributes.Name APPLICATION_TYPE =
      new Attributes.Name("Application-Type");
  
    private static final Attributes.Name SEALED =
      new Attributes.Name("Sealed");
  
    private static final Attributes.Name CLASSIC_PKG_AID =
      new Attributes.Name("Classic-Package-AID");

    // the File to write as a CAP
    protected File file;

    /**
     * Used as the path prefix for entries, so a component named "Header.cap" is stored as
     * packageName + "/javacard/Header.cap".
     */
    protected String packageName;

    // newly created entries are timestamped with this time
    protected long timeStamp;
  
    // input cap (if applicable) file entries
    private Hashtable<String, JarEntryData> capEntries = new Hashtable<String, JarEntryData>();
  
    /**
     * The time is taken once here, so the manifest timestamp and every entry created by this
     * writer share one value.
     */
    public CapWriter(File file, String packageName) {
        this.file = file;
        this.packageName = packageName;
        this.timeStamp = System.currentTimeMillis();
    }
    
    /**
     * Loads every non-empty entry of the input CAP into memory by name. Zero-size entries, such as
     * directories, are skipped and never copied to the output. Any exception ends the scan;
     * entries already read stay in capEntries, and the error is printed and counted.
     */
    void readInputCap(String inputCapName) {
        try {
            JarFile jarFile = null;

            jarFile = new JarFile(inputCapName);
      
            Enumeration entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry)entries.nextElement();
        
                // The size returned by getSize is also the size of the buffer below, so an entry
                // reporting zero would have nothing to hold.
                if (jarEntry.getSize() == 0) {
                    continue;
                }
      
                JarEntryData jarEntryData = new JarEntryData();
        
                jarEntryData.jarEntry = jarEntry;
                long sizeToRead = jarEntry.getSize();
                long totalRead = 0;
                // The cast to int means the declared size must fit in an int for the buffer to be
                // sized correctly.
                byte [] data = new byte[(int)jarEntry.getSize()];
                InputStream is = jarFile.getInputStream(jarEntry);

                // A single read may return fewer bytes than asked for, so the loop keeps reading
                // until the declared size is reached or the stream reports its end.
                totalRead = is.read(data);

                while (totalRead < sizeToRead) {
                    int read = is.read(data, (int)totalRead, (int)(sizeToRead - totalRead));
                    if (read < 0) {
                        break;
                    }
                    totalRead += read;
                }
                is.close();
                
                jarEntryData.data = data;
        
                // Keys keep the case of the input entry names, and a later entry with the same
                // name replaces an earlier one.
                this.capEntries.put(jarEntry.getName(), jarEntryData);
            }
            jarFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            Globals.errors++;
        }
    }  
  
    /**
     * Lowercases each key and returns the part before "/header.cap" of a key ending in
     * "/javacard/header.cap", or null if no key matches. For example,
     * "Com/Foo/javacard/Header.cap" gives "com/foo/javacard". Hashtable order is not defined, so
     * if several keys match, which one wins is arbitrary.
     */
    private String findJavacardPath() {
        String retValue = null;
        Enumeration entryNames = capEntries.keys();
        
        while (entryNames.hasMoreElements()) {
            String entryName = ((String)entryNames.nextElement()).toLowerCase();

            if (entryName.endsWith("/javacard/header.cap")) {
                retValue = entryName.substring(
                               0, entryName.indexOf("/header.cap")); 
                break;
            }
        }
    
        return retValue;
    }

    /**
     * Creates <code>file</code> as a CAP file.
     * <p>
     * Note that <code>classFiles == null</code> is different from
     * no elements in the File array.  In the former case, no classes
     * directory will be created in the JAR file.  If an empty class
     * directory is needed, pass an array of length zero.
     */
    public void publish(File[] classFiles,
                        File[] proxyFiles,
                        AppletXml appletTag,
                        JavacardXml javacardTag,
                        ConversionProfile profile,
                        HeaderComponent header) {

        // capEntries must be filled before findJavacardPath and the copy loop below, both of which
        // read only that table.
        readInputCap(profile.inputCapName);      
        
        String capPackagePath = findJavacardPath();
        
        JarOutputStream jos = null;

        try {
            try {
                // The input CAP is opened a second time, as a stream, only to get its manifest,
                // which getJarManifest copies and then extends.
                FileInputStream fis = new FileInputStream(profile.inputCapName);
                JarInputStream jis = new JarInputStream(fis);
                Manifest manifest = jis.getManifest();
                jis.close();
                jos = new JarOutputStream(new FileOutputStream(file),
                                          getJarManifest(
                                          header.getParentPackage(), manifest, appletTag != null));
            } catch (IOException e) {
                Msg.error("capWriter.1", new Object[] { file.getAbsolutePath() });
                return;
            }

            // STORED mode requires size and CRC on each entry before putNextEntry; every
            // addJarEntry overload sets both from the data.
            jos.setMethod(JarOutputStream.STORED);
            Enumeration entryNames = capEntries.keys();
        
            while (entryNames.hasMoreElements()) {
                String entryName = ((String)entryNames.nextElement());

                // The entry name is lowercased to match the lowercased prefix, so only entries in
                // the header's javacard directory are copied, whatever their case.
                if (entryName.toLowerCase().startsWith(capPackagePath)) {
                    JarEntryData entry = capEntries.get(entryName);
                    // This overload keeps the input entry's name and time but recomputes its size
                    // and CRC.
                    addJarEntry(jos, entry.jarEntry, entry.data);
                }
            }

            publishCommon(jos, classFiles, proxyFiles, appletTag, javacardTag);
            jos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Globals.errors++;
        } finally {
            if (jos != null) {
                try {
                    jos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Creates <code>file</code> as a CAP file.
     * <p>
     * Note that <code>classFiles == null</code> is different from
     * no elements in the File array.  In the former case, no classes
     * directory will be created in the JAR file.  If an empty class
     * directory is needed, pass an array of length zero.
     */
    public void publish(HeaderComponent header,
                        DirectoryComponent dir,
                        AppletComponent applet,
                        ImportComponent imp,
                        ConstantPoolComponent cpool,
                        ClassComponent clss,
                        MethodComponent method,
                        StaticFieldComponent staticField,
                        ReferenceLocationComponent refLocation,
                        ExportComponent export,
                        DescriptorComponent descriptor,
                        DebugComponent debugComponent,
                        File[] classFiles,
                        File[] proxyFiles,
                        AppletXml appletTag,
                        JavacardXml javacardTag) throws IOException {

        JarOutputStream jos = null;

        try {
            // No input manifest exists on this path, so getJarManifest starts from an empty one.
            jos = new JarOutputStream(new FileOutputStream(file),
                          getJarManifest(
                                         header.getParentPackage(), null, appletTag != null));
        } catch (IOException e) {
            Msg.error("capWriter.1", new Object[] { file.getAbsolutePath() });
            return;
        }

        try {
            jos.setMethod(JarOutputStream.STORED);

            // Entries appear in the JAR in the order of these calls; Applet, Export and Descriptor
            // are written only when present.
            addJarEntry(jos, "Header.cap", header);
            addJarEntry(jos, "Directory.cap", dir);

            if (applet != null) {
                addJarEntry(jos, "Applet.cap", applet);
            }

            addJarEntry(jos, "Import.cap", imp);
            addJarEntry(jos, "ConstantPool.cap", cpool);
            addJarEntry(jos, "Class.cap", clss);
            addJarEntry(jos, "Method.cap", method);
            addJarEntry(jos, "StaticField.cap", staticField);
            addJarEntry(jos, "RefLocation.cap", refLocation);

            if (export != null) {
                addJarEntry(jos, "Export.cap", export);
            }

            if (descriptor != null) {
                addJarEntry(jos, "Descriptor.cap", descriptor);
            }

            if (debugComponent != null) {
                // debugComponent only decides whether Debug.cap is written; its bytes come from
                // mergeDebugOffsets, which does not read that object.
                addJarEntry(jos, "Debug.cap",
                            mergeDebugOffsets(clss, method, staticField));
            }
        
            publishCommon(jos, classFiles, proxyFiles, appletTag, javacardTag);        
        } finally {
            // Closing in finally also finishes the JAR if a component write throws; the exception
            // still reaches the caller.
            jos.close();
        }
    }

    /**
     * Creates <code>file</code> as a CAP file using existing CAP components.
     * <p>
     * Class files are taken from <code>profile.classes</code>; if that is
     * <code>null</code>, no classes directory will be created in the JAR file.
     * <code>proxyFiles</code>, if not <code>null</code>, are written to the
     * proxy directory.
     */
    public void publishUsingCapComponents(ConversionProfile profile,
                                          HeaderComponent header,
                                          File[] proxyFiles,
                                          AppletXml appletTag,
                                          JavacardXml javacardTag) throws IOException {

        JarOutputStream jos = null;

        try {
            jos = new JarOutputStream(new FileOutputStream(file),
                                      getJarManifest(header.getParentPackage(), null, appletTag != null));
        } catch (IOException e) {
            Msg.error("capWriter.1", new Object[] { file.getAbsolutePath() });
            return;
        }

        try {
            jos.setMethod(JarOutputStream.STORED);

            // The source folder is class_root/packageName/javacard, the same layout the entries
            // are written under.
            File capFilesFolder = new File(profile.class_root + "/" +
                                           packageName + "/" + "javacard");
    
            for (File cap_file : FileUtils.listAllFilesInFolder(capFilesFolder, ".cap")) {
                RandomAccessFile raf = 
                  new RandomAccessFile(cap_file.getAbsoluteFile(), "r");
                // Each file is read whole into memory. The byte[] overload then stores it under
                // packageName/javacard/ using the file's own name.
                byte data[] = new byte[(int)raf.length()];
                raf.readFully(data);
                raf.close();
      
                addJarEntry(jos, cap_file.getName(), data);
            }
    
            publishCommon(jos, profile.classes, proxyFiles, appletTag, javacardTag);
        } finally {
            jos.close();
        }
    }
  
    /**
     * javacard.xml is written whenever it is given. applet.xml, class files and proxy files are
     * written only when classFiles is not null. With an applet tag, classes go under
     * APPLET-INF/classes/<package>; otherwise they go directly under <package>. In both layouts
     * proxies go in a proxy subdirectory.
     */
    private void publishCommon(JarOutputStream jos,
                               File[] classFiles,
                               File[] proxyFiles,
                               AppletXml appletTag,
                               JavacardXml javacardTag) throws IOException {
        if (javacardTag != null) {
            addJarEntry(jos, "META-INF/javacard.xml", javacardTag);
        }
        
        if (classFiles != null) {
            if (appletTag != null) {
                addJarEntry(jos, "APPLET-INF/applet.xml", appletTag);
                addJarEntry(jos, "APPLET-INF/classes/" + packageName, classFiles);
              
                if (proxyFiles != null) {
                    addJarEntry(jos,
                                "APPLET-INF/classes/" + packageName + "/proxy",
                                proxyFiles);
                }
            } else {
                addJarEntry(jos, packageName, classFiles);
              
                if (proxyFiles != null) {
                    addJarEntry(jos, packageName + "/proxy", proxyFiles);
                }                
            }
        }        
    }
  
    /**
     * Starts from a copy of the given manifest, or an empty one, so attributes from the input
     * survive unless overwritten below. The main section gets fixed values plus the package AID.
     * The per-package section is named by the package's name.
     */
    private Manifest getJarManifest(JCPackage cur_package, Manifest manifest, boolean applets) throws IOException {
        
        Manifest retValue = null;
        
        if (manifest == null){
            retValue = new Manifest();            
        } else {
            retValue = new Manifest(manifest);
        }

        Attributes av = retValue.getMainAttributes();
        String jarEntryName = cur_package.getName();
        // An existing section for this package is reused, so attributes not set below keep their
        // input values.
        Attributes a = retValue.getAttributes(jarEntryName);
    
        if (a == null) {
            a = new Attributes();
        }

        av.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The value is the running JVM's version followed by its vendor in parentheses.
        av.put(CREATED_BY, System.getProperty("java.version") + 
                           " (" + System.getProperty("java.vendor") + ")");
        av.put(JCRD_VERSION, "3.0");
        av.put(APPLICATION_TYPE, "classic-applet");
        // The AID bytes are formatted by Strings.toAidURI for the main section, while the
        // per-package section below uses the AID's toString form.
        String aidString =
          Strings.toAidURI(cur_package.getIdentifier().getAid().toByteArray());
        av.put(CLASSIC_PKG_AID, aidString);
        av.put(SEALED, "true");
        
        // Date.toString formats the time in the default time zone of the JVM.
        Date date = new Date(timeStamp);
        a.put(TIMESTAMP, date.toString());
        a.put(CONVERTER_VERSION, ToolsVersion.getVersion(1));
        a.put(CONVERTER_PROVIDER, "Oracle Corporation");
  
        if (cur_package.is22Package()) {
            a.put(CAP_FILE_VERSION, "2.2");
        } else {
            a.put(CAP_FILE_VERSION, "2.1");
        }
  
        // A package with major version 1 and minor version 0 gives "1.0".
        a.put(PACKAGE_VERSION,
              cur_package.getIdentifier().getMajorVersion() + "." +
              cur_package.getIdentifier().getMinorVersion() );
        // For example, the name "com/acme/wallet" becomes "com.acme.wallet".
        a.put(PACKAGE_NAME, cur_package.getName().replace('/', '.'));
        a.put(PACKAGE_AID, cur_package.getIdentifier().getAid().toString());
        // Applets are numbered from 1 in enumeration order, giving Java-Card-Applet-1-Name,
        // Java-Card-Applet-1-AID, then Java-Card-Applet-2-Name and so on.
        int i = 1;
        Enumeration applet_iter = cur_package.appletElements();
    
        while (applet_iter.hasMoreElements()) {
            AppletDeclarator applet = (AppletDeclarator)applet_iter.nextElement();
            a.put(
                  new Attributes.Name("Java-Card-Applet-" + i + "-Name"),
                  applet.getName());
            a.put(
                  new Attributes.Name("Java-Card-Applet-" + i + "-AID"),
                  applet.getAid().toString());
            i++;
        }
        
        // The counter is reset so imported packages are also numbered from 1.
        i = 1;
        Enumeration imp_iter = cur_package.importElements();
    
        while (imp_iter.hasMoreElements()) {
            PackageIdentifier pkg_id = (PackageIdentifier)imp_iter.nextElement();
            a.put(
                  new Attributes.Name("Java-Card-Imported-Package-" + i + "-AID"),
                  pkg_id.getAid().toString());
            a.put(
                  new Attributes.Name("Java-Card-Imported-Package-" + i + "-Version"),
                  pkg_id.getMajorVersion() + "." + pkg_id.getMinorVersion());
            i++;
        }
    
        if (cur_package.usesIntegers()) {
            a.put(INTEGER_SUPPORT, "TRUE");
        } else {
            a.put(INTEGER_SUPPORT, "FALSE");
        }

        // put replaces any section already stored under this name with the updated attributes.
        retValue.getEntries().put(jarEntryName, a);
        
        return retValue;
    }

    /**
     * A new JarEntry is built so only the name and time carry over from the input entry; size and
     * CRC come from data, as STORED mode needs.
     */
    private void addJarEntry(JarOutputStream jos, JarEntry jarEntry, byte[] data) throws IOException {
  
        if (data == null) {
            throw new NullPointerException("Bad Data:" + jarEntry.getName());
        }
  
        JarEntry newJarEntry = new JarEntry(jarEntry.getName());
        newJarEntry.setSize(data.length);
        newJarEntry.setTime(jarEntry.getTime());
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        newJarEntry.setCrc(crc.getValue());
        jos.putNextEntry(newJarEntry);
        jos.write(data, 0, data.length);
    }
  
    /**
     * The name is used as the full entry path, with no package prefix added.
     */
    private void addJarEntry(JarOutputStream jos, String name, Xml xml)
            throws IOException {
    
        byte[] data = xml.toByteArray();
        JarEntry entry = new JarEntry(name);
        entry.setSize(data.length);
        entry.setTime(timeStamp);
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        entry.setCrc(crc.getValue());
        jos.putNextEntry(entry);
        jos.write(data, 0, data.length);
    }

    /**
     * Each file becomes name + "/" + file name; subdirectories are not walked.
     */
    private void addJarEntry(JarOutputStream jos, String name, File[] files)
            throws IOException {

        for (int iter = 0; iter < files.length; iter++) {
            File file = files[iter];
            DataInputStream dis =
                new DataInputStream(
                        new BufferedInputStream(new FileInputStream(file)));
            // The buffer is sized from available() and filled by one read call before the stream
            // is closed.
            byte[] data = new byte[dis.available()];
            try {
                dis.read(data);
            } finally {
                dis.close();
            }
      
            String entryName = name + "/" + file.getName();
            JarEntry entry = new JarEntry(entryName);
            entry.setSize(data.length);
            entry.setTime(timeStamp);
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            entry.setCrc(crc.getValue());
            jos.putNextEntry(entry);
            jos.write(data, 0, data.length);
        }
    }
  
    /**
     * Component entries go under packageName/javacard/. A component whose toByteArray returns null
     * stops the write with an exception that names it.
     */
    private void addJarEntry(JarOutputStream jos, String name, Component component)
            throws IOException {
    
        byte[] data = component.toByteArray();
  
        if (data == null) {
            throw new NullPointerException("Bad Component:" + name);
        }
  
        JarEntry entry = new JarEntry(packageName + "/" + "javacard/" + name);
        entry.setSize(data.length);
        entry.setTime(timeStamp);
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        entry.setCrc(crc.getValue());
        jos.putNextEntry(entry);
        jos.write(data, 0, data.length);
    }
  
    // Writes raw component bytes under the package's javacard directory
    private void addJarEntry(JarOutputStream jos, String name, byte[] data)
            throws IOException {
    
        // Entries written this way are stamped with the writer's creation time, not the source
        // file's modification time.
        JarEntry entry = new JarEntry(packageName + "/" + "javacard/" + name);
        entry.setSize(data.length);
        entry.setTime(timeStamp);
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        entry.setCrc(crc.getValue());
        jos.putNextEntry(entry);
        jos.write(data, 0, data.length);
    }
  
    /**
     * Fills one table from the class, method and static field components. The merge methods look
     * up keys formed as className, className/methodName+type and className/fieldName. A later
     * component replaces any equal key set by an earlier one. When Globals.outputDebugData is null
     * the result is an empty array. An IOException is swallowed and only the bytes written before
     * it are returned.
     */
    private byte[] mergeDebugOffsets(ClassComponent clss, MethodComponent method,
                                     StaticFieldComponent staticField) {
        Hashtable<String, Integer> offsets = new Hashtable<String, Integer>();
        ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        clss.getDebugOffsets(offsets);
        method.getDebugOffsets(offsets);
        staticField.getDebugOffsets(offsets);
        try {
            if (Globals.outputDebugData != null) {
                mergeDebugComponent(new DataInputStream(new ByteArrayInputStream(
                    Globals.outputDebugData)), dos, offsets);
            }
            baos.flush();
        } catch (IOException ig) {
        }
        return baos.toByteArray();
    }

    /**
     * The size field can be copied unchanged because every replaced value has the same width as
     * the one it replaces. The string table is kept in memory because later records refer to names
     * and types by index into it.
     */
    private void mergeDebugComponent(DataInputStream is, DataOutputStream os,
            Map<String, Integer> offsets) throws IOException {
        os.writeByte(is.readUnsignedByte()); // version
        os.writeShort(is.readUnsignedShort()); // size
    
        // Each string is read and written as modified UTF-8 with a two-byte length prefix, so the
        // copy matches the input byte for byte.
        int stringsCount = is.readUnsignedShort();
        os.writeShort(stringsCount);
        String[] strings = new String[stringsCount];
    
        for (int i = 0; i < stringsCount; i++) {
            strings[i] = is.readUTF();
            os.writeUTF(strings[i]); // strings
        }

        os.writeShort(is.readUnsignedShort()); // infoCount
        int classCount = is.readUnsignedShort();
        os.writeShort(classCount);

        for (int i = 0; i < classCount; i++) {
            mergeClassDebugInfo(is, os, strings, offsets);
        }
    }

    /**
     * The start offset is copied and the value read from the end_offset slot is dropped. In its
     * place goes the offset recorded for the class name. The class name must be present in
     * offsets, since unboxing a missing value throws NullPointerException.
     */
    private void mergeClassDebugInfo(DataInputStream is, DataOutputStream os,
                String[] strings, Map<String, Integer> offsets) throws IOException {
        int classNameIdx = is.readUnsignedShort();
        os.writeShort(classNameIdx); // name
        os.writeShort(is.readUnsignedShort()); // offset
        is.readUnsignedShort(); // end_offset
        String className = strings[classNameIdx];
    
        os.writeShort(offsets.get(className));
    
        os.writeShort(is.readUnsignedShort()); // source file
        os.writeShort(is.readUnsignedShort()); // class info entry

        // Counts are written before their arrays, so the reads below must follow the serialized
        // order exactly: interfaces, then fields, then methods.
        int interfaceCount = is.readUnsignedByte();
        os.writeByte(interfaceCount);
        int fieldCount = is.readUnsignedShort();
        os.writeShort(fieldCount);
        int methodCount = is.readUnsignedShort();
        os.writeShort(methodCount);

        for (int i = 0; i < interfaceCount; i++) {
            os.writeShort(is.readUnsignedShort()); // interface
        }

        for (int i = 0; i < fieldCount; i++) {
            mergeFieldDebugInfo(is, os, strings, offsets, className);
        }
        
        for (int i = 0; i < methodCount; i++) {
            mergeMethodDebugInfo(is, os, strings, offsets, className);
        }
    }

    /**
     * For a class "p/C", method "run" and type "()V", the key looked up is "p/C/run()V". Methods
     * with ACC_ABSTRACT set get offset 0 instead of a lookup.
     */
    private void mergeMethodDebugInfo(DataInputStream is, DataOutputStream os,
            String[] strings, Map<String, Integer> offsets, String className) throws IOException {
        int methodNameIdx = is.readUnsignedShort();
        os.writeShort(methodNameIdx);      // name
        int typeIdx = is.readUnsignedShort();
        os.writeShort(typeIdx);            // typeName
        int accessFlags = is.readUnsignedShort();
        os.writeShort(accessFlags); // accessFlags
        final int ACC_ABSTRACT = 0x0400;
        boolean isAbstract = (accessFlags & ACC_ABSTRACT) != 0;
        is.readUnsignedShort(); // offset
    
        if (isAbstract) {
            os.writeShort(0);
        } else {
            String methodName = strings[methodNameIdx];
            String methodType = strings[typeIdx];
            os.writeShort(offsets.get(className + "/" + methodName + methodType));
        }
        // The remaining fields are copied unchanged: each line record is nine bytes and each local
        // variable record is six bytes.
        os.writeByte(is.readUnsignedByte()); // stackDepth 
        os.writeShort(is.readUnsignedShort()); // symbolOffset 
        int lineCount = is.readUnsignedShort();
        os.writeShort(lineCount);   // lineCount   
        int localCount = is.readUnsignedShort(); 
        os.writeShort(localCount); // localCount
    
        for (int i = 0; i < lineCount; i++) {
            os.writeByte(is.readUnsignedByte()); // line number index
            os.writeShort(is.readUnsignedShort()); // start offset
            os.writeShort(is.readUnsignedShort()); // end offset
            os.writeShort(is.readUnsignedShort()); // start line number
            os.writeShort(is.readUnsignedShort()); // end line number
        }
    
        for (int i = 0; i < localCount; i++) {
            os.writeShort(is.readUnsignedShort()); // name
            os.writeShort(is.readUnsignedShort()); // type
            os.writeShort(is.readUnsignedShort()); // local index
        }
    }
  
    /**
     * A field counts as a constant when it is static and final and its type string is one
     * character long. Static non-constant fields have their second two-byte value replaced by the
     * offset looked up under className/fieldName. All other fields copy their four bytes as one
     * int.
     */
    private void mergeFieldDebugInfo(DataInputStream is, DataOutputStream os,
            String[] strings, Map<String, Integer> offsets, String className) throws IOException {
        int fieldNameIdx = is.readUnsignedShort();
        os.writeShort(fieldNameIdx); // name
        int typeIdx = is.readUnsignedShort();
        os.writeShort(typeIdx); // typeName            
        int accessFlags = is.readUnsignedShort(); 
        os.writeShort(accessFlags); // accessFlags
    
        final int ACC_STATIC = 0x0008;
        final int ACC_FINAL = 0x0010;
    
        boolean isStatic = (accessFlags & ACC_STATIC) != 0;
        boolean isFinal = (accessFlags & ACC_FINAL) != 0;
        // The non-short-circuit & means strings[typeIdx] is read for every field, static or not.
        boolean isConstant = isStatic & isFinal & (strings[typeIdx].length() == 1);

        if (isStatic & !isConstant) {
            os.writeShort(is.readUnsignedShort());
            is.readUnsignedShort();
            os.writeShort(offsets.get(className + "/" + strings[fieldNameIdx]));
        } else {
            os.writeInt(is.readInt());
        }
    }

    /**
     * Pairs an input entry's metadata with its bytes until publish copies it out. The class is not
     * static, so each instance refers to its writer.
     */
    class JarEntryData {
        JarEntry jarEntry;
        byte[] data;
    } 
}

/*
 * Builds a serialized class table from an API jar. The jar is unpacked into a temporary folder,
 * classes from applications named in an optional list file are copied into the same folder, and
 * the folder is zipped into one archive. Every .class entry of that archive is then loaded through
 * ClassManager and the static ClassManager.classMap is written to the output file by Java
 * serialization. The archive must be complete before the SearchPath is built over it, because each
 * class is resolved from that single zip.
 */
package com.sun.javacard.debugproxy;

import com.sun.javacard.debugproxy.classparser.ClassManager;
import com.sun.javacard.debugproxy.classparser.SearchPath;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.util.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides a main method that creates an object file
 * for the given API/Library jar file.
 */
public class DebugInfo {

    /**
     * Expects the jar path and output path, plus an optional list file. With fewer than two
     * arguments it exits with status 5.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <DebugInfoClass> <api jar file> <out file> [optional-romizer-apps-list-file]");
            System.exit(5);
        }

        File inputJarFile = new File(args[0]);
        File outputFile = new File(args[1]);
        File romizerApps = null;

        if (args.length > 2) {
            romizerApps = new File(args[2]);
        }

        // The timestamp in the name keeps separate runs from sharing a folder.
        File tmpInJar = new File(System.getProperty("java.io.tmpdir"), "debugproxy_main_" + System.currentTimeMillis()).getAbsoluteFile();
        tmpInJar.mkdirs();
        System.out.println("\n\n\n\n\n========================Temp folder debugproxy==================");
        System.out.println(tmpInJar.getAbsoluteFile());

        ZipUtils.unzip(inputJarFile, tmpInJar);

        if (romizerApps != null) {
            // App classes land in the same folder as the API classes, so the single archive covers
            // both.
            unzipRomApps(romizerApps, tmpInJar);
        }

        File tmpOutdir = new File(System.getProperty("java.io.tmpdir"), "debugproxy_main_zip_" + System.currentTimeMillis()).getAbsoluteFile();
        tmpOutdir.mkdirs();

        File tmpZip = new File(tmpOutdir + "/" + "all.zip");
        ZipUtils.zip(tmpInJar, tmpZip, true);

        System.out.println("zipfile is " + tmpZip);

        // Each class is resolved against the combined archive, the same file whose entries are
        // listed below.
        SearchPath sp = new SearchPath(tmpZip.getAbsolutePath());
        ClassManager cm = new ClassManager(sp);
        Vector<String> classNameList = populateClassNames(tmpZip);
        Enumeration e = classNameList.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            String className = (String) e.nextElement();
            // Keys are consecutive Integers from 0 in zip entry order, stored in the static map
            // that is then serialized.
            ClassManager.classMap.put(new Integer(i++), cm.loadClass(className, sp.resolve(className), (byte) 1));
        }

        // The whole map is written as one object, so its values must be Serializable or
        // writeObject throws NotSerializableException.
        ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(outputFile));
        oo.writeObject(ClassManager.classMap);
        oo.close();
    }

    /**
     * Returns slash-separated class names without the .class suffix, skipping directories and
     * other files.
     */
    private static Vector<String> populateClassNames(File zipFile) throws Exception {
        Vector<String> retval = new Vector<String>();
        ZipFile zip = new ZipFile(zipFile);
        Enumeration zipEntries = zip.entries();
        ZipEntry zipEntry = null;
        String zipEntryName = null;
        while (zipEntries.hasMoreElements()) {
            zipEntry = (ZipEntry) zipEntries.nextElement();
            // Directory entries carry no class files
            if (zipEntry.isDirectory()) {
                continue;
            }
            zipEntryName = zipEntry.getName();
            if (!zipEntryName.endsWith(".class")) {
                continue;
            }
            // Drops the six-character ".class" suffix, so "com/x/Foo.class" becomes "com/x/Foo".
            zipEntryName = zipEntryName.substring(0, zipEntryName.length() - 6).replace('.', '/');
            retval.addElement(zipEntryName);
        }
        zip.close();
        return retval;
    }

    /**
     * Each non-blank line not starting with # names an application archive as the first
     * space-separated token.
     */
    private static void unzipRomApps(File romizationList, File outDirectory) throws Exception {
        BufferedReader appReader = new BufferedReader(new InputStreamReader(new FileInputStream(romizationList)));
        String appLine = null;

        try {
            while ((appLine = appReader.readLine()) != null) {
                appLine = appLine.trim();

                if (appLine.length() == 0 || appLine.startsWith("#")) {
                    continue;
                }

                // A line with no space makes indexOf return -1, and substring then throws
                // StringIndexOutOfBoundsException.
                String fixedAppName = appLine.substring(0, appLine.indexOf(" "));
                File currentApp = new File(fixedAppName);

                // Missing paths and directories are skipped without notice.
                if (!currentApp.exists() || currentApp.isDirectory()) {
                    continue;
                }

                File tmpOutputDir = new File(System.getProperty("java.io.tmpdir"), "debugproxy_" + currentApp.getName() + System.currentTimeMillis()).getAbsoluteFile();
                tmpOutputDir.mkdirs();
                ZipUtils.unzip(currentApp, tmpOutputDir);

                // WEB-INF/classes takes precedence over APPLET-INF/classes. Otherwise the whole
                // extracted tree is copied.
                if (new File(tmpOutputDir, "WEB-INF").exists()) {
                    FileUtils.copyDir(new File(tmpOutputDir, "WEB-INF/classes"), outDirectory);
                } else if (new File(tmpOutputDir, "APPLET-INF").exists()) {
                    FileUtils.copyDir(new File(tmpOutputDir, "APPLET-INF/classes"), outDirectory);
                } else {
                    // Treat it as directory of class files
                    FileUtils.copyDir(tmpOutputDir, outDirectory);
                }
            }
        } finally {
            // The reader is closed even when an unzip or copy throws.
            appReader.close();
        }
    }
}

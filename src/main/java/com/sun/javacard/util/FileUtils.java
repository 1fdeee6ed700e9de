/*
 * Helpers that walk, copy and delete folder trees recursively. listFiles returning null, for a
 * plain file, a missing path or an unreadable folder, is treated as an empty folder in each walk.
 * copyFile and copyDir create missing target folders, and copyStream always closes its output
 * while leaving the input to the caller.
 */
package com.sun.javacard.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * File and folder helpers shared by the tools.
 */
public class FileUtils {

    /**
     * Every file below the folder whose name ends with the extension; a null extension matches
     * all files.
     */
    public static Vector<File> listAllFilesInFolder(File folder, String extension) {
        Vector<File> result = new Vector<File>();
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Only files are collected, in depth-first order, and the folders themselves are
                // not listed.
                result.addAll(listAllFilesInFolder(f, extension));
            } else if (extension == null || f.getName().endsWith(extension)) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * Every folder below the folder.
     */
    public static Vector<File> listAllFoldersInFolder(File folder) {
        Vector<File> result = new Vector<File>();
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Each folder comes before its own subfolders.
                result.add(f);
                result.addAll(listAllFoldersInFolder(f));
            }
        }
        return result;
    }

    public static void copyFile(File src, File dest) throws IOException {
        // Using the absolute file gives even a bare relative name a parent to create.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            // copyStream closes the output, and the finally block closes the input even when
            // opening dest throws.
            copyStream(in, new FileOutputStream(dest));
        } finally {
            in.close();
        }
    }

    /**
     * Copies the contents of src into dest, merging with what dest already holds.
     */
    public static void copyDir(File src, File dest) throws IOException {
        dest.mkdirs();
        File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        // Files already in dest with the same name are overwritten, and any others are kept.
        for (File f : files) {
            File target = new File(dest, f.getName());
            if (f.isDirectory()) {
                copyDir(f, target);
            } else {
                copyFile(f, target);
            }
        }
    }

    public static void deleteDir(File dir) {
        if (dir == null) {
            return;
        }
        // Children are deleted first because File.delete removes only an empty folder. A plain
        // file has no listing and is deleted directly.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }

    /**
     * Copies the stream and closes the output.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The loop stops at end of stream, when read returns -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even when a read or write throws.
            out.close();
        }
    }
}

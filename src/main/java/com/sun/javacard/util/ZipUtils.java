/*
 * zip takes the file list from FileUtils.listAllFilesInFolder, so empty folders get no entry. Each
 * file is read whole into memory before it is written. unzip restores the entries below destFolder
 * and uses FileUtils.copyStream, which closes each output file.
 */
package com.sun.javacard.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unzips an archive.
 */
public class ZipUtils {

    /**
     * Writes every file below the folder into zipFile, with entry names relative to the folder.
     * Without compression the entries are stored.
     */
    public static void zip(File folder, File zipFile, boolean compress) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            String root = folder.getAbsolutePath();
            for (File f : FileUtils.listAllFilesInFolder(folder, null)) {
                // With root /w/out, the file /w/out/META-INF/MANIFEST.MF becomes
                // "META-INF/MANIFEST.MF". The +1 drops the separator, and the replace gives zip's
                // '/' on Windows.
                String name = f.getAbsolutePath().substring(root.length() + 1).replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(name);
                byte[] data = Files.readAllBytes(f.toPath());
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws. DEFLATED entries compute these values themselves.
                if (!compress) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        } finally {
            // Closing writes the archive's central directory, so the zip is incomplete until this
            // runs.
            out.close();
        }
    }

    public static void unzip(File zip, File destFolder) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destFolder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Entries for parent folders may be absent or come later, so the parents are
                    // created here.
                    target.getParentFile().mkdirs();
                    FileUtils.copyStream(zipFile.getInputStream(entry), new FileOutputStream(target));
                }
            }
        } finally {
            zipFile.close();
        }
    }
}

/*
 * Implements the normalize sub-command: it collects the options, checks the input CAP file and the
 * export references, and hands them to ClassicCAPFile, which writes the normalized output under
 * the out directory. Export directories are walked recursively for .exp files, and explicit export
 * files are appended after them. With -k, the input is also run through the off-card verifier to
 * learn its package directory, the normalized CAP file is located from that name, and its .cap and
 * .class entries are copied into the keepall directory. The fields are filled by execute and read
 * later in the same call.
 */
package com.sun.javacard.normalizer;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.components.ClassicCAPFile;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.cli.Option;

/**
 * The <code>NormalizeCommand</code> class is a {@link SubCommand} which performs sub command-specific normalization action.
 */
public class NormalizeCommand extends SubCommand {

    private File inFile;
    Vector<File> exportFiles;
    boolean keepall = false;
    /**
     * Stays null unless -k is given; it is passed to ClassicCAPFile as is and is also the root
     * that extracted entries are written under.
     */
    String keepallDirectory;

    public NormalizeCommand() {
        super("normalize");
    }

    @Override
    public void setup() {
        addOption(new CommandOption("i", "in"));
        addOption(new CommandOption("p", "exportpath"));
        addOption(new CommandOption("f", "exportfile"));
        addOption(new CommandOption("o", "out"));
        addOption(new CommandOption("k", "keepall"));
    }

    @Override
    public int execute() throws Exception {
        String inFileName = null;

        Vector exportPaths = new Vector();
        Vector exportFilePaths = new Vector();

        // The output root is the current directory when -o is absent.
        String outDir = ".";

        /*
         * Parse the option flags 
         */
        for (Option option : optionsArray) {
            // the enum constant is looked up by the upper-cased long option name
            switch (OptionNames.valueOf(option.getLongOpt().toUpperCase())) {
                // If an option is repeated, the last -i, -o or -k wins, while -p and -f values
                // accumulate in order.
                case IN:
                    inFileName = option.getValue();
                    break;
                case EXPORTPATH:
                    exportPaths.addElement(option.getValue());
                    break;
                case EXPORTFILE:
                    exportFilePaths.addElement(option.getValue());
                    break;
                case OUT:
                    outDir = option.getValue();
                    break;
                case KEEPALL:
                    keepall = true;
                    keepallDirectory = option.getValue();
                    break;
            }
        }

        /*
         * Analyze and evaluate the parameters 
         */
        if (inFileName == null) {
            // A missing -i option and a nonexistent input path both report the same
            // normalize.error.0 message.
            throw new Exception(getResourceString("normalize.error.0"));
        }
        inFile = new File(inFileName);
        if (!inFile.exists()) {
            throw new Exception(getResourceString("normalize.error.0"));
        }

        /*
         * prepare reference files
         */
        exportFiles = new Vector<File>();

        // expand paths into single .exp file entries
        for (String exportPath : (Vector<String>) exportPaths) {
            // Each -p value must be an existing directory: a missing path gives normalize.error.3
            // and a plain file gives normalize.error.1, and either error is raised before any .exp
            // file from that path is collected.
            File exportDirectory = new File(exportPath);
            if (!exportDirectory.exists()) {
                throw new Exception(getFormattedResourceString("normalize.error.3", exportPath));
            }
            if (!exportDirectory.isDirectory()) {
                throw new Exception(getFormattedResourceString("normalize.error.1", exportPath));
            }
            populateExportFiles(exportFiles, exportDirectory);
        }

        // unconditionaly take explicitly set .exp files
        for (String exportFilePath : (Vector<String>) exportFilePaths) {
            // An explicit -f file only needs to exist; unlike files found under -p paths, its
            // extension is not checked.
            File exportFile = new File(exportFilePath);
            if (!exportFile.exists()) {
                throw new Exception(getResourceString("normalize.error.2"));
            }
            exportFiles.addElement(exportFile);
        }

        /*
         * Run the normalization.
         */
        toolsLogger.info(getResourceString("normalize.info.0"));

        // The constructor performs the normalization itself and the object is not kept; the -k
        // step below reads the CAP file that this step wrote under outDir.
        new ClassicCAPFile(inFile, exportFiles, outDir, keepallDirectory);

        /*
         * store the CAP components in the keepall directory if the user demands
         */
        if (keepall) {
            // read and verify the input CAP file to learn its package
            toolsLogger.info(getResourceString("normalize.info.5"));
            FileInputStream fis = new FileInputStream(inFile);
            toolsLogger.info(getResourceString("normalize.info.1"));
            try {
                // The input stream is closed in the finally block even when verification throws.
                Verifier.verifyCap(fis, null, exportFiles);
            } finally {
                fis.close();
            }

            // get package name
            String packageName = new String(Cap.packageDirectory);

            // get the cap file
            toolsLogger.info(getResourceString("normalize.info.4"));
            // The package name is taken from Cap.packageDirectory, which is read only after
            // verifyCap has run on this input.
            File capFile = getFinalCAPFile(packageName, outDir);

            //write out
            JarEntry entry = null;
            JarFile capJar = new JarFile(capFile);
            try {
                Enumeration entries = capJar.entries();
                while (entries.hasMoreElements()) {
                    entry = (JarEntry) entries.nextElement();
                    // Only entries ending in .cap or .class are extracted; the manifest and any
                    // other entries are skipped.
                    if (entry.getName().endsWith(".cap") || entry.getName().endsWith(".class")) {
                        File file = new File(keepallDirectory, getFileName(entry.getName()));
                        // Rejects any entry name that would resolve outside keepallDirectory, such
                        // as ../x.cap, before anything is read or written.
                        if (!isWithin(new File(keepallDirectory, "."), file)) {
                            throw new Exception("Invalid entry name: " + entry.getName());
                        }
                        // The buffer is sized from the entry's recorded size, and readFully either
                        // fills it exactly or throws EOFException.
                        byte[] content = new byte[(int) entry.getSize()];
                        DataInputStream dis = new DataInputStream(capJar.getInputStream(entry));
                        try {
                            dis.readFully(content);
                        } finally {
                            dis.close();
                        }
                        // Missing parent directories are created, so an entry such as
                        // com/acme/A.class lands in keepall/com/acme/A.class with its package
                        // layout kept.
                        File dir = file.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Closing the DataOutputStream flushes the buffer and closes the file
                        // stream beneath it.
                        FileOutputStream os = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(os);
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.write(content);
                        dos.close();
                    }
                }
            } finally {
                // The JAR is closed even if an entry is rejected or a write fails.
                capJar.close();
            }
        }

        return 0;
    }

    /**
     * Compares canonical paths, which resolves .. and symbolic links. The separator appended to
     * the base stops a sibling such as /out/keep2 from matching the base /out/keep, and the base
     * directory itself does not count as within.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    String getFileName(String entryName) {
        // Strips the APPLET-INF/classes/ prefix, so APPLET-INF/classes/com/a/B.class becomes
        // com/a/B.class; every other name is returned unchanged.
        int appletLength = "APPLET-INF/classes/" .length();
        if (entryName.startsWith("APPLET-INF/classes/")) {
            return entryName.substring(appletLength);
        }
        return entryName;
    }

    // get a handle on the normalized cap file
    private File getFinalCAPFile(String packageName, String outDir) throws Exception {
        // Builds outDir/<package path>/javacard/<last component>.cap, so package "pkg" with outDir
        // "." gives ./pkg/javacard/pkg.cap. When the name contains a slash, lastComp is the
        // substring from the last slash on.
        char fs = File.separatorChar;

        int slashIdx = packageName.lastIndexOf("/");
        String lastComp = packageName;
        if (slashIdx >= 0) {
            lastComp = packageName.substring(packageName.lastIndexOf("/"));
        }
        String capFilePath = outDir + fs + packageName.replace('/', fs) + fs + "javacard" + fs + lastComp + ".cap";

        return new File(capFilePath);
    }

    private void populateExportFiles(Vector<File> exportFiles, File exportFile) {

        // A single file is kept only if its name ends in .exp; any other file is ignored without
        // an error.
        if (exportFile.isFile()) {
            if (exportFile.getName().endsWith(".exp")) {
                exportFiles.addElement(exportFile);
            }
            return;
        } else {
            // The filter admits subdirectories and .exp files, and the recursion into each one
            // walks the whole tree, adding files in listing order.
            File[] files = exportFile.listFiles( new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return (pathname.isDirectory() || pathname.getName().endsWith(".exp"));
                };
            });
            
            for ( File file : files )
                populateExportFiles(exportFiles,file);
        }

    }
}

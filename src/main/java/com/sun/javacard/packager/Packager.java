package com.sun.javacard.packager;

import com.sun.javacard.converter.ConverterHarness;
import com.sun.javacard.packager.model.AppletXML;
import com.sun.javacard.packager.model.ClassicLibrary;
import com.sun.javacard.packager.model.ClassicModule;
import com.sun.javacard.packager.model.ClassicModuleJCRD;
import com.sun.javacard.packager.model.FolderOrJar;
import com.sun.javacard.packager.model.PackageItem;
import com.sun.javacard.packager.model.Signer;
import com.sun.javacard.tools.util.JCToolsLogger;
import com.sun.javacard.util.AIDUtils;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>Packager packages the contents of the packaging model.</p>
 * <p>Packager is also a singleton.</p>
 * 
 *
 */
final public class Packager extends PackageItem {

    //static member singleton instance ---
    private static Packager packager = new Packager();

    private String type;
    private String packageAID;
    private String exportPath;
    private File out;
    private boolean force = false;
    private boolean compress = false;
    private boolean useProxyClass = false;
    private FolderOrJar packageItem;
    private boolean verbose;
    private Signer signer = new Signer();
    private File workDir = null;
    private File converterWorkSpace = null;
    private String keepDir = null;

    /**
     * The single instance is created eagerly and its fields are never reset, so settings made
     * through the setters stay in effect for every later use in the same run.
     */
    public static Packager getPackager() {
        return packager;
    }

    /**
     * Private so that getPackager() is the only way to obtain an instance.
     */
    private Packager() {
    }

    @Override
    public String getItemDisplayName() {
        return "Packager";
    }

    /**
     * The work folder is created first. A missing package item only records an error and does not
     * stop the signer from being added and initialized.
     */
    @Override
    public void initialize() {
        createWorkDir();

        if (isSign()) {
            addItem(signer);
            signer.initialize();
        }

        if (packageItem == null) {
            addError(ErrorKey.NoPackageItemSpecified);
        } else {
            addItem(packageItem);
            packageItem.initialize();
        }
    }

    @Override
    public void processInternal() {
        // The packager functionality is determined by the type attribute.
        JCToolsLogger.getLogger("test");
        if(packageItem != null){
            packageItem.process();
        }

        // Stops here if processing the package item, or anything before it, recorded an error. The
        // output file is then left untouched.
        if (!isOk(true)) {
            return;
        }

        //if output file already exists and if the -force option is not
        //specified, then give error and exit. If not, then give a warning
        //and over write the file.
        if (out.exists()) {
            if (!isForce()) {
                addError(ErrorKey.CanNotOverWriteOutputFile, out.getAbsolutePath());
                return;
            } else {
                addWarning(ErrorKey.OutputFileWillBeOverWritten, out.getAbsolutePath());
            }
        }

        // Only the classic types are converted. Any other type falls through to the zip branch.
        if (getType().equals("classic-applet")) {
            //this is where the fun begins. In this case, the contents need to be
            //converted using the converter and then written into the final folder
            //structure.
            converterWorkSpace = null;
            Vector listAppletInfo = new Vector();
            String packageName = "";
            String packageAID = "";

            //packager is already initialized
            //  collect all the classes under 'applet' or 'library'. We need to make
            //  sure that all of them reside under a single package.
            for (PackageItem p : items) {

                //only look for module here. There'll only be one of these.
                if (!(p instanceof ClassicModule)) {
                    continue;
                }
                Vector resources = FileUtils.listAllFilesInFolder(((ClassicModule) p).getFolder(), ".class");
                //add all the dirs in the set and see how many get added.
                Set pSet = new HashSet();
                for (int i = 0; i < resources.size(); i++) {
                    File f = (File) resources.elementAt(i);
                    //make sure that we discard the 'proxy' folder that may show up as one
                    //of the package names.
                    File parentFolder = f.getParentFile();
                    // Classes in a 'proxy' subfolder count as belonging to the folder above it, so
                    // generated proxy classes do not trip the single-package check.
                    if (parentFolder.getName().equals("proxy")) {
                        parentFolder = parentFolder.getParentFile();
                    }
                    pSet.add(parentFolder.getAbsolutePath());
                }

                // Only a folder set with more than one entry is rejected. A module with no class
                // files passes this check.
                if (pSet.size() > 1) {
                    addError(ErrorKey.OnlyOnePackageInClassicAppOrLib);
                    return;
                }

                // The package name and applet list come from the applet descriptor, and the
                // package AID comes from the JCRD descriptor. If either is absent, the values set
                // above are kept.
                for (PackageItem child : p.getItems()) {
                    if (child instanceof AppletXML) {
                        packageName = ((AppletXML) child).getPackageName();
                        listAppletInfo = ((AppletXML) child).getAppletInfo();
                    } else if (child instanceof ClassicModuleJCRD) {
                        packageAID = ((ClassicModuleJCRD) child).getAID();
                    }
                }

            //we should have AID information and package name in the intermediate [XML] files.
            //we can now do the conversion.
            }

            converterWorkSpace = new File(System.getProperty("java.io.tmpdir"), "converterWorkSpace" + "_" + System.currentTimeMillis()).getAbsoluteFile();
            if (!converterWorkSpace.mkdirs()) {
                addError(ErrorKey.UnableToCreateWorkingFolder, converterWorkSpace);
                return;
            }

            Vector converterArgs = new Vector();
            converterArgs.add("-i");
            if (Packager.getPackager().isUseProxyClass()) {
                converterArgs.add("-useproxyclass");
            }
            converterArgs.add("-exportpath");
            //attach the <jc_home>/api_export_files
            String jcHome = System.getProperty("jc.home");
            if (jcHome == null) {
                addError(ErrorKey.JCHomeNotSet);
                return;
            }
            // The export path always starts with the platform export files. A user export path is
            // appended after the path separator.
            converterArgs.add(jcHome + "/api_export_files"
                    + ((this.getExportPath() != null) ? (File.pathSeparator + this.getExportPath()) : ""));
            converterArgs.add("-classdir");
            // Applet classes are read from APPLET-INF/classes under the work folder. The library
            // branch passes the work folder itself.
            converterArgs.add(this.getWorkDir() + "/APPLET-INF/classes");
            converterArgs.add("-d");
            converterArgs.add(converterWorkSpace.getAbsolutePath());
            // In this branch the keep folder only receives proxy sources. The converter output
            // still goes to converterWorkSpace.
            if (Packager.getPackager().getKeepDir() != null) {
                converterArgs.add("-keepproxysource");
                converterArgs.add(Packager.getPackager().getKeepDir());
            }
            // listAppletInfo holds pairs: an AID, then the applet class name. The inner i++ takes
            // the AID, elementAt(i) takes the name, and the loop's i++ moves to the next pair. For
            // example, four entries give two -applet options.
            for (int i = 0; i < listAppletInfo.size(); i++) {
                converterArgs.add("-applet");
                String aid = (String) listAppletInfo.elementAt(i++);
                converterArgs.add(AIDUtils.getAsPrintableHex(aid));
                converterArgs.add(listAppletInfo.elementAt(i));
            }
            converterArgs.add(packageName);
            converterArgs.add(AIDUtils.getAsPrintableHex(packageAID));
            // Package version passed to the converter. It is always 1.0.
            converterArgs.add("1.0");

            String[] finalConverterArgs = (String[]) converterArgs.toArray(new String[converterArgs.size()]);
            ConverterHarness.startConversion(finalConverterArgs, null);

            StringBuffer capBuffer = new StringBuffer();
            StringBuffer expBuffer = new StringBuffer();
            StringBuffer proxyGenLocationBuffer = new StringBuffer();
            // The converter writes its output under <output>/<package path>/javacard/<last package
            // segment>. For example, package a.b.c gives .../a/b/c/javacard/c.cap and c.exp.
            capBuffer.append(converterWorkSpace.getAbsolutePath()).append("/").append(packageName.replace('.', '/'));
            proxyGenLocationBuffer.append(capBuffer).append("/").append("proxy");
            capBuffer.append("/javacard/");

            //construct the name of the CAP file beginning with package name and attach
            //the extension .cap. Do the same for EXP.
            int i = packageName.lastIndexOf(".");
            // A package name without dots is used whole as the file base name.
            if (i == -1) {
                capBuffer.append(packageName);
            } else {
                capBuffer.append(packageName.substring(i + 1));
            }
            expBuffer.append(capBuffer);
            capBuffer.append(".cap");
            expBuffer.append(".exp");

            try {
                FileUtils.copyFile(new File(capBuffer.toString()), this.out.getAbsoluteFile());
                String outputFileContents = out.getAbsolutePath();
                int capStart = outputFileContents.lastIndexOf(".cap");
                if (capStart != -1) {
                    outputFileContents = outputFileContents.substring(0, capStart);
                }
                //make sure that the exp file shows up along with the class
                //files under the output directory.
                File outputFolder = out.getParentFile();
                // The EXP file is placed under <out's folder>/<package path>/javacard, next to the
                // class files extracted below.
                File packageFolder = new File(outputFolder, packageName.replace('.', File.separatorChar));
                File capFolder = new File(packageFolder, "javacard");
                capFolder.mkdirs();
                FileUtils.copyFile(new File(expBuffer.toString()), new File(capFolder, (new File(expBuffer.toString()).getName())));
                // false: only entries under APPLET-INF/classes/ are extracted, with that prefix
                // removed, so they land in the package folders beside the EXP file.
                extractClassesAndPutAlongWithExpFile(out.getParentFile(), out, false);
            } catch (Exception e) {
                addError(ErrorKey.UnableToWriteTheContents, e.getMessage());
                return;
            }
        } else if (getType().equals("classic-lib")) {
            converterWorkSpace = null;
            Vector listAppletInfo = new Vector();
            String packageName = "";
            String packageAID = getPackageAID();
            // A library has no descriptor to supply an AID, so it must be set explicitly before
            // processing.
            if (packageAID == null) {
                addError(ErrorKey.PackageAIDNotSpecified);
                return;
            }

            //packager is already initialized
            //  collect all the classes under 'applet' or 'library'. We need to make
            //  sure that all of them reside under a single package.
            for (PackageItem p : items) {

                //only look for library here. There'll only be one of these.
                if (!(p instanceof ClassicLibrary)) {
                    continue;
                }
                ClassicLibrary lib = (ClassicLibrary) p;
                Vector resources = FileUtils.listAllFilesInFolder(lib.getFolder(), ".class");
                //add all the dirs in the set and see how many get added.
                Set pSet = new HashSet();
                for (int i = 0; i < resources.size(); i++) {
                    File f = (File) resources.elementAt(i);
                    File parentFolder = f.getParentFile();
                    if (parentFolder.getName().equals("proxy")) {
                        parentFolder = parentFolder.getParentFile();
                    }
                    pSet.add(parentFolder.getAbsolutePath());
                }

                if (pSet.size() > 1) {
                    addError(ErrorKey.OnlyOnePackageInClassicAppOrLib);
                    return;
                }
                // The package name is derived from the folder layout of the first class file
                // found.
                packageName = findPackage(lib.getFolder());
            }


            //we can now do the conversion.

            converterWorkSpace = new File(System.getProperty("java.io.tmpdir"), "converterWorkSpace" + "_" + System.currentTimeMillis()).getAbsoluteFile();
            if (!converterWorkSpace.mkdirs()) {
                addError(ErrorKey.UnableToCreateWorkingFolder, converterWorkSpace);
                return;
            }

            Vector converterArgs = new Vector();
            converterArgs.add("-i");
            converterArgs.add("-exportpath");
            //attach the <jc_home>/api_export_files
            String jcHome = System.getProperty("jc.home");
            if (jcHome == null) {
                addError(ErrorKey.JCHomeNotSet);
                return;
            }
            converterArgs.add(jcHome + "/api_export_files"
                    + ((this.getExportPath() != null) ? (File.pathSeparator + this.getExportPath()) : ""));
            converterArgs.add("-classdir");
            converterArgs.add(this.getWorkDir().getAbsolutePath());
            converterArgs.add("-d");
            // For a library, the keep folder, when given, replaces the converter workspace as the
            // output folder. The CAP and EXP lookup below must therefore read from the same place.
            if (Packager.getPackager().getKeepDir() != null) {
                converterArgs.add(Packager.getPackager().getKeepDir());
            } else {
                converterArgs.add(converterWorkSpace.getAbsolutePath());
            }
            converterArgs.add(packageName);
            converterArgs.add(AIDUtils.getAsPrintableHex(packageAID));
            converterArgs.add("1.0");

            String[] finalConverterArgs = (String[]) converterArgs.toArray(new String[converterArgs.size()]);
            ConverterHarness.startConversion(finalConverterArgs, null);

            StringBuffer capBuffer = new StringBuffer();
            StringBuffer expBuffer = new StringBuffer();
            StringBuffer proxyGenLocationBuffer = new StringBuffer();

            // the converter output is in the keep folder if one was given
            if (Packager.getPackager().getKeepDir() != null) {
                capBuffer.append(packager.getKeepDir());
            } else {
                capBuffer.append(converterWorkSpace.getAbsolutePath());
            }
            capBuffer.append("/").append(packageName.replace('.', '/'));
            proxyGenLocationBuffer.append(capBuffer).append("/").append("proxy");
            capBuffer.append("/javacard/");

            //construct the name of the CAP file beginning with package name and attach
            //the extension .cap. Do the same for EXP.
            int i = packageName.lastIndexOf(".");
            if (i == -1) {
                capBuffer.append(packageName);
            } else {
                capBuffer.append(packageName.substring(i + 1));
            }
            expBuffer.append(capBuffer);
            capBuffer.append(".cap");
            expBuffer.append(".exp");

            try {
                FileUtils.copyFile(new File(capBuffer.toString()), this.out.getAbsoluteFile());
                String outputFileContents = out.getAbsolutePath();
                int capStart = outputFileContents.lastIndexOf(".cap");
                if (capStart != -1) {
                    outputFileContents = outputFileContents.substring(0, capStart);
                }
                //make sure that the exp file shows up along with the class
                //files under the output directory.
                File outputFolder = out.getParentFile();
                File packageFolder = new File(outputFolder, packageName.replace('.', File.separatorChar));
                File capFolder = new File(packageFolder, "javacard");
                capFolder.mkdirs();
                FileUtils.copyFile(new File(expBuffer.toString()), new File(capFolder, (new File(expBuffer.toString()).getName())));
                // true: every .class entry is extracted at its full path within the CAP.
                extractClassesAndPutAlongWithExpFile(out.getParentFile(), out, true);
            } catch (Exception e) {
                addError(ErrorKey.UnableToWriteTheContents, e.getMessage());
                return;
            }
        } else {
            //use the zip util to generate a zip file.
            try {
                // Any other type simply zips the work folder into out. A partly written file is
                // deleted on failure so no broken archive is left behind.
                ZipUtils.zip(workDir, this.out, this.isCompress());
            } catch (Exception e) {
                if (out.exists()) {
                    out.delete();
                }
                addError(ErrorKey.UnableToZipTheContents, e.getMessage());
                return;
            }
        }
        
    // Reached only when the chosen branch did not return early. Temporary folders are removed
    // before signing, which works only on out.
    if (workDir != null) {
        FileUtils.deleteDir(workDir);
    }

     if (converterWorkSpace != null) {
        FileUtils.deleteDir(converterWorkSpace);
    }
       
        //if the -sign option is specified, then do some signing
        if (isOk() && isSign()) {
            //The signer needs to be initialized at this point.
            signer.process();
        }

        //if the signer or the zipper reported errors, we don't have to continue
        //and instead, we can delete the output files and report errors.
        if (!isOk()) {
            // The signature file has the same path as out with its last extension replaced. For
            // example, /x/app.cap gives /x/app.signature. Both files are removed so a failed run
            // leaves neither behind.
            String f = out.getAbsolutePath();
            int i = f.lastIndexOf('.');
            String sigFilePath = (i == -1 ? f : f.substring(0, i)) + ".signature";
            File sigFile = new File(sigFilePath);
            if (out.exists()) {
                out.delete();
            }

            if (sigFile.exists()) {
                sigFile.delete();
            }
        }
   
    }

    public void setPackageItem(FolderOrJar p) {
        this.packageItem = p;
    }

    public FolderOrJar getPackageItem() {
        return packageItem;
    }

    /**
     * Lowercased for callers. A null type stays null.
     */
    public String getType() {
        return type != null ? type.toLowerCase() : null;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPackageAID() {
        return packageAID;
    }

    public void setPackageAID(String packageAID) {
        this.packageAID = packageAID;
    }

    public String getExportPath() {
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;

    }

    public File getOut() {
        return out;
    }

    public void setOut(File out) {
        this.out = out;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean forceOverride) {
        this.force = forceOverride;
    }

    public boolean isUseProxyClass() {
        return useProxyClass;
    }

    /**
     * One-way switch: once turned on, it stays on for the life of the singleton.
     */
    public void setUseProxyClass() {
        this.useProxyClass = true;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean isSign() {
        return signer.isRequired();
    }

    public void setSign(boolean sign) {
        this.signer.setRequired(sign);
    }

    public String getKeystore() {
        return signer.getKeystore();
    }

    public void setKeystore(String keystore) {
        this.signer.setKeystore(keystore);
    }

    public String getStorepass() {
        return signer.getStorepass();
    }

    public void setStorepass(String storepass) {
        this.signer.setStorepass(storepass);
    }

    public String getPasskey() {
        return signer.getPasskey();
    }

    public void setPasskey(String passkey) {
        this.signer.setPasskey(passkey);
    }

    public String getAlias() {
        return signer.getAlias();
    }

    public void setAlias(String alias) {
        this.signer.setAlias(alias);
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public File getWorkDir() {
        return workDir;
    }

    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }

    public String getKeepDir() {
        return keepDir;
    }

    public void setKeepDir(String keepDir) {
        this.keepDir = keepDir;
    }

    /**
     * Accepts "key=value" text. Null or blank input is ignored. Key and value are trimmed, and an
     * empty value counts as absent. Only workdir is recognized, in any letter case. For example, "
     * WorkDir = tmp/w " sets workDir to the absolute form of tmp/w. Call this before initialize()
     * so createWorkDir uses the new folder.
     */
    public void addXtraOption(String s) {
        if (s == null) {
            return;
        }

        s = s.trim();
        if (s.length() <= 0) {
            return;
        }

        String key = null;
        String value = null;

        int i = s.indexOf("=");
        if (i == -1) {
            key = s;
        } else {
            key = s.substring(0, i).trim();
            value = s.substring(i + 1).trim();
            if (value.length() <= 0) {
                value = null;
            }
        }

        //only 'workdir' is recognized.
        if (key.equalsIgnoreCase("workdir") && value != null) {
            workDir = new File(value).getAbsoluteFile();
        }
    }

    /**
     * The folder name includes the current time in milliseconds so that separate runs get separate
     * folders.
     */
    private void createWorkDir() {
        if (workDir == null) {
            workDir = new File(System.getProperty("java.io.tmpdir"), "packager_temp_root" + "_" + System.currentTimeMillis()).getAbsoluteFile();
        }

        // mkdirs returns false if the folder already exists, so a work folder given through
        // addXtraOption must not exist yet.
        if (!workDir.mkdirs()) {
            addError(ErrorKey.UnableToCreateWorkingFolder, workDir);
        }
    }

    /**
     * Copies class entries from the CAP archive, read as a zip, into targetFolder, creating parent
     * folders as needed. The keepFullPaths flag decides which entries are taken and how their paths are
     * mapped.
     */
    private void extractClassesAndPutAlongWithExpFile(File targetFolder, File cap, boolean keepFullPaths)
            throws Exception {
        ZipFile z = new ZipFile(cap);
        Enumeration e = z.entries();

        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            String filePath = entry.getName();
            if (entry.isDirectory()) {
                continue;
            }
            if (!filePath.endsWith(".class")) {
                continue;
            }
            if (keepFullPaths == false) {
                final String capZipEntryPart = "APPLET-INF/classes/";
                if (!filePath.startsWith(capZipEntryPart)) {
                    continue; //skip the rest.
                }
                //now copy the name to the new location replacing "APPLET-INF/classes"
                filePath = filePath.substring(capZipEntryPart.length());
            }

            File out = new File(targetFolder, filePath);
            if (!out.getParentFile().exists()) {
                out.getParentFile().mkdirs();
            }
            FileOutputStream o = new FileOutputStream(out);
            byte buf[] = new byte[1024];
            InputStream is = z.getInputStream(entry);
            int l = 0;
            // The loop stops as soon as read returns 0 or -1.
            while ((l = is.read(buf, 0, buf.length)) > 0) {
                o.write(buf, 0, l);
            }
            o.close();
        }

        z.close();
    }

    /**
     * Depth-first search. The first class file in listing order decides the package. For example,
     * root /r with /r/a/b/C.class gives "a.b".
     */
    private String findPackage(File folder) {
        return findPackageFromRoot(folder, folder);
    }

    private String findPackageFromRoot(File root, File folder) {
        String pkg = null;

        // Non-class files return null so the search carries on with the next sibling.
        if (folder.isFile()) {
            if (folder.getName().endsWith(".class")) {
                String s = folder.getAbsoluteFile().getParentFile().getAbsolutePath();
                s = s.substring(root.getAbsolutePath().length() + 1);
                return s.replace(File.separatorChar, '.');
            } else {
                return null;
            }
        }

        File[] items = folder.listFiles(new FileFilter() {

            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                if (f.getName().endsWith(".class")) {
                    return true;
                }
                return false;
            }
        });

        for (int i = 0; i < items.length; i++) {
            pkg = findPackageFromRoot(root, items[i]);
            if (pkg != null) {
                return pkg;
            }
        }

        return null;
    }

    private void copyJavaFiles(File folder, File toWhere) throws Exception {
        try {
            File src = folder.getCanonicalFile().getAbsoluteFile();
            File dest = toWhere.getCanonicalFile().getAbsoluteFile();
            String s = src.getAbsolutePath();
            String relativePath = null;

            Vector items = FileUtils.listAllFilesInFolder(src, ".java");
            for (int i = 0; i < items.size(); i++) {
                File f = (File) items.elementAt(i);
                f = f.getCanonicalFile().getAbsoluteFile();
                relativePath = f.getAbsolutePath().substring(s.length());
                if (relativePath.startsWith(File.separator)) {
                    relativePath = relativePath.substring(1);
                }
                FileUtils.copyFile(f, new File(dest, relativePath));
            }
        } catch (Exception e) {
            throw new Exception("Unable to keep java files. Error: " + e.getMessage());
        }
    }
}

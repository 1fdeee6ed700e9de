package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Import component: u1 count, package_info[count]; a package token is an index into it. Also holds
 * the export files read for the verification, matched to the imports by AID and version.
 */
public class ImportComponent extends Safeptr {

    static Vector exportFiles = new Vector();
    static Vector exportFilePaths = new Vector();

    /** Export file of each imported package, by package token. */
    ExportFile[] packages;
    boolean[] referenced;

    ImportComponent(byte[] data) { super(data, "Import"); }

    static void readExportFile(File file) {
        ExportFile ef = ExportFile.readFromFile(file);
        ef.verify();
        exportFiles.add(ef);
        exportFilePaths.add(file.getPath());
    }

    static void resetExportFileList() {
        exportFiles.clear();
        exportFilePaths.clear();
    }

    /** An export file with the package's AID, the same major and at least its minor version. */
    public static ExportFile findExportByAidAndVersion(PackageInfo p) {
        for (int i = 0; i < exportFiles.size(); i++) {
            ExportFile ef = (ExportFile) exportFiles.elementAt(i);
            if (Arrays.equals(ef.aid(), p.aid()) && ef.majorVersion() == p.majorVersion()
                && ef.minorVersion() >= p.minorVersion())
                return ef;
        }
        return null;
    }

    public static ExportFile findExportByFileName(String path) {
        int i = exportFilePaths.indexOf(path);
        return i < 0 ? null : (ExportFile) exportFiles.elementAt(i);
    }

    int count() { return u1(0); }

    PackageInfo packageInfo(int token) {
        PackageInfo p = new PackageInfo(this, 1);
        for (int i = 0; i < token; i++) p.next();
        return p;
    }

    /** At most 128 imports, each a valid AID, none twice, none the package itself. */
    void verify() {
        if (count() > 128)
            throw new VerifierError("Import.1", count());
        PackageInfo p = packageInfo(0);
        byte[] self = Cap.Header.thisPackage().aid();
        Vector seen = new Vector();
        for (int i = 0; i < count(); i++, p.next()) {
            p.verify();
            String aid = AID.prettyForHex(p);
            if (seen.contains(aid))
                throw new VerifierError("Import.2", aid);
            if (Arrays.equals(self, p.aid()))
                throw new VerifierError("Import.3", aid);
            seen.add(aid);
        }
        if (!p.atComponentEnd())
            throw new VerifierError("Import.4", size(), p.ofs);
    }

    /** Every imported package needs its export file. */
    void initialize() {
        packages = new ExportFile[count()];
        referenced = new boolean[count()];
        PackageInfo p = packageInfo(0);
        for (int i = 0; i < count(); i++, p.next()) {
            packages[i] = findExportByAidAndVersion(p);
            if (packages[i] == null)
                throw new VerifierError("Import.5", AID.prettyForHex(p), p.majorVersion() + "." + p.minorVersion());
        }
    }

    /** Export file of an imported package, marking it as used. */
    ExportFile exportFile(int token) {
        if (token >= count())
            throw new VerifierError("Import.6", token);
        referenced[token] = true;
        return packages[token];
    }

    void checkUnreferencedPackages() {
        for (int i = 0; i < count(); i++)
            if (!referenced[i])
                VerifierError.warning("Import.7", packages[i].thisName());
    }
}

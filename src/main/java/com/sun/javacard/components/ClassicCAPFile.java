/*
 * Verifies a CAP file against the given export files, closing its stream whether or not
 * verification throws, and only then has CapProcessor rebuild class files into classDir and run
 * the converter.
 */
package com.sun.javacard.components;

import com.sun.javacard.components.caputils.CapProcessor;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class ClassicCAPFile {

    public ClassicCAPFile(File cap, Vector<File> exports, String classDir, String keepProxySourcePath) throws Exception {
        FileInputStream fis = new FileInputStream(cap);
        assert fis != null;
        assert exports != null;
        try {
            Verifier.verifyCap(fis, null, exports);
        } finally {
            fis.close();
        }
        (new CapProcessor()).processCap(cap.getAbsolutePath(), classDir, exports, keepProxySourcePath);
    }

}

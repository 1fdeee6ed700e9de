/*
 * Accepts a directory entry only when it is an existing regular file whose name ends in .class,
 * rejecting package-info.class.
 */
package com.sun.javacard.converter.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * ClassFileNameFilter filters the classnames from a list of files.
 */
public class ClassFileNameFilter implements FilenameFilter {

    /**
     * The entry is resolved against dir, so the isFile test checks the real path rather than just
     * the bare name.
     */
    public boolean accept(File dir, String name) {
        File f = new File(dir, name);
        if (name == null) {
            return false;
        } else if ((f.isFile() && (
                name.endsWith(".class")

                ))
                && !(name.equals("package-info.class")))
            return true;
        else
            return false;
    }

}

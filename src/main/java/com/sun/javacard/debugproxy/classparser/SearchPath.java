package com.sun.javacard.debugproxy.classparser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.bcel.util.ClassPath;

/**
 * Folders, jars and zips separated by File.pathSeparator, searched for class files. A null path
 * finds nothing.
 */
public class SearchPath {

    private ClassPath classPath;

    public SearchPath(String path) {
        classPath = new ClassPath(path == null ? "" : path);
    }

    /**
     * Opens the class file of a slash-separated class name such as com/x/A, or gives null when no
     * entry of the path holds it.
     */
    public InputStream resolve(String className) {
        try {
            return classPath.getClassFile(className, ".class").getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}

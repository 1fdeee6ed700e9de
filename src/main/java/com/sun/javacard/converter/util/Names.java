package com.sun.javacard.converter.util;

import com.sun.javacard.offcardverifier.exportfile.EfNames;

/**
 * File and type names derived from slash-form package and class names.
 */
public class Names {

    /**
     * The last segment of the package name: a/b/wallet gives wallet.
     */
    private static String lastName(String packageName) {
        return packageName.substring(packageName.lastIndexOf('/') + 1);
    }

    public static String getCAPFileName(String packageName) {
        return lastName(packageName) + ".cap";
    }

    public static String getExportFileName(String packageName) {
        return lastName(packageName) + ".exp";
    }

    public static String getJcaFileName(String packageName) {
        return lastName(packageName) + ".jca";
    }

    /**
     * a/b/C gives a/b; a class of the unnamed package gives "".
     */
    public static String getPackageName(String className) {
        int i = className.lastIndexOf('/');
        return i < 0 ? "" : className.substring(0, i);
    }

    /**
     * La/b/C; and [La/b/C; give a/b/C; primitive types, arrays of them and void give null.
     */
    public static String getClassNameFromDescriptor(String desc) {
        int i = desc.indexOf('L');
        if (i < 0 || !desc.endsWith(";")) {
            return null;
        }
        return desc.substring(i + 1, desc.length() - 1);
    }

    /**
     * S gives short, [B gives byte[], La/b/C; gives a.b.C and V gives void.
     */
    public static String getTypeStringInJavaStyle(String desc) {
        return EfNames.prettyType(desc);
    }
}

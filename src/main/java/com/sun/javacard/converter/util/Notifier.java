package com.sun.javacard.converter.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static message output for the converter. Errors and warnings go to System.err and are counted;
 * progress messages are printed only in verbose mode.
 */
public class Notifier {

    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    private static int errorCount = 0;
    private static int warningCount = 0;
    private static boolean verbose = false;
    private static boolean noWarning = false;
    private static boolean noBanner = false;

    private static String format(String key, Object[] args) {
        return MessageFormat.format(messages.getString(key), args);
    }

    public static void error(String key, Object... args) {
        errorCount++;
        System.err.println(messages.getString("Notifier.error") + " " + format(key, args));
    }

    /**
     * Muted by -nowarn; a muted warning is not counted.
     */
    public static void warning(String key, Object... args) {
        if (!noWarning) {
            warningCount++;
            System.err.println(messages.getString("Notifier.warning") + " " + format(key, args));
        }
    }

    public static void progress(String key, Object... args) {
        if (verbose) {
            System.out.println(format(key, args));
        }
    }

    /**
     * Prints the bundle text of key as it is, with no MessageFormat processing.
     */
    public static void out(String key) {
        System.out.println(messages.getString(key));
    }

    public static void outPrintLn(String text) {
        System.out.println(text);
    }

    public static void newLine() {
        System.out.println();
    }

    public static int getErrorCount() {
        return errorCount;
    }

    public static int getWarningCount() {
        return warningCount;
    }

    public static void setVerboseFlag(boolean flag) {
        verbose = flag;
    }

    public static void setNoWarningFlag(boolean flag) {
        noWarning = flag;
    }

    public static void setNoBannerFlag(boolean flag) {
        noBanner = flag;
    }

    public static boolean getNoBannerFlag() {
        return noBanner;
    }
}

/*
 * Looks up message patterns by key in a resource bundle and fills their placeholders with
 * MessageFormat; the print methods then send the resulting text to the tools logger at severe or
 * info level. Every typed overload packs its arguments, boxing ints as Integer, into an Object
 * array in parameter order, so {0}, {1}, ... in a pattern follow the order of the overload's
 * parameters. All formatting funnels into the key-and-array overload, and every println or
 * printSevere overload calls the format overload with the same parameter list.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

@SuppressWarnings("all")
class Messages {
    /**
     * Loaded once when the class initializes; if the bundle cannot be found, getBundle throws
     * MissingResourceException and the class fails to initialize.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/offcardverifier/MessagesBundle");
    private static PrintStream output = System.out; 
    /**
     * Uses the same bundle name as the messages field, so the logger and format share one set of
     * keys.
     */
    private static JCToolsLogger toolsLogger= JCToolsLogger.getLogger("com.sun.javacard.offcardverifier", "com/sun/javacard/offcardverifier/MessagesBundle");
    static int numWarning = 0; 

    /**
     * The pattern still goes through MessageFormat with a null argument array, so apostrophe
     * quoting in the bundle text is handled the same way as in the other overloads.
     */
    static String format(String key) {
    	return MessageFormat.format(messages.getString(key), (Object[]) null);
    }
        
    /**
     * Every other overload ends here; an unknown key makes getString throw
     * MissingResourceException instead of returning a default.
     */
    static String format(String key, Object[] ptr) {
         return MessageFormat.format(messages.getString(key), ptr);
    }

    static String format(String key, Object ptr) {
         return format(key, new Object[] {ptr});
    }

    static String format(String key, Object p1, Object p2) {
         return format(key, new Object[] {p1, p2});
    }

    static String format(String key, Object p1, Object p2, Object p3) {
         return format(key, new Object[] {p1, p2, p3});
    }

    /**
     * Because numbers are boxed as Integer, MessageFormat applies locale number formatting, so
     * 12345 may print as 12,345 rather than as plain digits.
     */
    static String format(String key, int n) {
         return format(key, new Object[] { new Integer(n) });
    }
    
    static String format(String key, int n1, int n2) {
         return format(key, new Object[] { new Integer(n1), new Integer(n2) });
    }

    static String format(String key, int n1, Object p) {
         return format(key, new Object[] { new Integer(n1), p });
    }

    static String format(String key, Object p, int n1) {
         return format(key, new Object[] { p, new Integer(n1) });
    }

    static String format(String key, int n1, Object p1, Object p2) {
         return format(key, new Object[] { new Integer(n1), p1, p2 });
    }

    static String format(String key, Object p1, int n1, int n2) {
         return format(key, new Object[] { p1, new Integer(n1), new Integer(n2) });
    }

    static String format(String key, int n1, int n2, int n3) {
         return format(key, new Object[] { new Integer(n1), new Integer(n2), new Integer(n3) });
    }

    static String format(String key, int n1, int n2, int n3, int n4) {
         return format(key, new Object[] { new Integer(n1), new Integer(n2), new Integer(n3), new Integer(n4) });
    }

    static String format(String key, Object p1, Object p2, int n1, int n2) {
         return format(key, new Object[] { p1, p2, new Integer(n1), new Integer(n2) });
    }

    static String format(String key, Object p1, int n1, int n2, int n3, int n4) {
         return format(key, new Object[] { p1, new Integer(n1), new Integer(n2), new Integer(n3), new Integer(n4) });
    }

    static String format(String key, Object p1, Object p2, int n1, int n2, int n3, int n4) {
         return format(key, new Object[] { p1, p2, new Integer(n1), new Integer(n2), new Integer(n3), new Integer(n4) });
    }

    static void printTo(PrintStream s) {
         output = s;
    }

    /**
     * Severe-level counterpart of println; the key is resolved through format before it is logged.
     */
    static void printSevere(String key) {
    	toolsLogger.severe(Messages.format(key));
    }
    
    /**
     * Argument order is int first and then two objects, matching format(String, int, Object,
     * Object), so the pattern sees the number as {0}.
     */
    static void printSevere(String s, int m, Object b, Object c) {
    	toolsLogger.severe(Messages.format(s, m, b, c));
    }


    /**
     * Logs the whole stack as one severe entry rendered by Arrays.toString, for example
     * [A.m(A.java:1), B.n(B.java:2)], not one entry per frame.
     */
    static void printStackTrace(StackTraceElement[] stack) {
    	toolsLogger.severe(Arrays.toString(stack));
    }


    /**
     * Info-level logging of a keyed message; the argument order of each println overload matches
     * its format overload.
     */
    static void println(String key) {
         toolsLogger.info(Messages.format(key));
    }


    static void println(String key, Object[] ptr) {
         toolsLogger.info(Messages.format(key, ptr));
    }


    static void println(String key, Object ptr) {
         toolsLogger.info(Messages.format(key,ptr));
    }

    static void println(String key, Object p1, Object p2) {
    	 toolsLogger.info(Messages.format(key,p1,p2));
    }

    static void println(String key, Object p1, Object p2, Object p3) {
    	 toolsLogger.info(Messages.format(key,p1,p2,p3));
    }

	
    static void println(String key, int n) {
    	toolsLogger.info(Messages.format(key,n));
    }


    static void println(String key, int n1, int n2) {
    	toolsLogger.info(Messages.format(key,n1,n2));
    }


    static void println(String key, int n, Object ptr) {
    	toolsLogger.info(Messages.format(key,n,ptr));
    }


    static void println(String key, int n, Object p1, Object p2) {
    	toolsLogger.info(Messages.format(key,n,p1,p2));
    }

    static void println(String key, int n1, int n2, int n3) {
    	toolsLogger.info(Messages.format(key,n1,n2,n3));
    }

    static void println(String key, Object p, int n1, int n2) {
    	toolsLogger.info(Messages.format(key, p,n1,n2));
    }

    static void println(String key, Object p1, Object p2, int n1, int n2) { 
    	toolsLogger.info(Messages.format(key, p1, p2, n1, n2));
    }

    static void println(String key, Object p1, Object p2, int n1, int n2, int n3, int n4) { 
    	toolsLogger.info(Messages.format(key, p1, p2, n1, n2, n3, n4));
    }
    
    /**
     * Logs s exactly as given, with no bundle lookup or MessageFormat processing, so braces and
     * apostrophes in s are not interpreted.
     */
    static void exactPrintLn(String s){
    	toolsLogger.info(s);
    }
    
    

}

/*
 * Static console and formatting helpers for the assembler. Warnings and errors go to a replaceable
 * error stream and increment the counters in Globals, while info goes to the output stream.
 * Message keys are looked up in the jcasm resource bundle and filled in with MessageFormat. The
 * hex helpers print bytes, shorts and ints as zero-padded 0x strings and split ints into
 * comma-separated byte lists. Address width is chosen by the mask tool's 32-bit flag.
 */
package com.sun.javacard.jcasm;

import com.sun.javacard.jcasm.mask.Main;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Msg {

    protected static final ResourceBundle messages =
	ResourceBundle.getBundle("com/sun/javacard/jcasm/MessagesBundle");
    /**
     * Falls back to "\n" when the line.separator property is absent.
     */
    public static final String eol =  System.getProperty("line.separator", "\n");

    /**
     * Static, so setOut and setErr redirect every later call from any caller.
     */
    protected static PrintStream out = System.out;
    public static void setOut(PrintStream s) { out = s; }
    protected static PrintStream err = System.err;
    public static void setErr(PrintStream s) { err = s; }


    /**
     * The single-argument forms print s as given, while the forms that take args treat s as a
     * bundle key.
     */
    public static void warn(String s) {
        Globals.warnings++;
        err.print(messages.getString("Msg.warning") + " ");
	err.println(s);
    }
    public static void warn(String s, Object args[]) {
        Globals.warnings++;
        err.print(messages.getString("Msg.warning") + " ");
	// The bundle pattern for key s is filled with args, so "{0}" in the pattern becomes args[0].
	err.println(MessageFormat.format(messages.getString(s), args));
    }

    public static void error(String s) {
        Globals.errors++;
        err.print(messages.getString("Msg.error") + " ");
	err.println(s);
    }
    /**
     * Prints only the exception's message; when that is null, println prints the text "null".
     */
    public static void error(Exception e) {
        Globals.errors++;
        err.print(messages.getString("Msg.error") + " ");
	err.println(e.getMessage());
    }
    public static void error(String s, Object args[]) {
        Globals.errors++;
        err.print(messages.getString("Msg.error") + " ");
	err.println(MessageFormat.format(messages.getString(s), args));
    }


    /**
     * Prints s as given, with no bundle lookup and no counter change.
     */
    public static void info(String s) {
	out.println(s);
    }

    public static void info(String s, Object args[]) {
	out.println(MessageFormat.format(messages.getString(s), args));
    }

    public static String getMessage(String pattern) {
        return messages.getString(pattern);
    }

    public static String getMessage(String pattern, Object[] args) {
        return MessageFormat.format(messages.getString(pattern), args);
    }


    /**
     * Masks to 0..255 so negative bytes print unsigned: (byte)-1 gives 0xff and 10 gives 0x0a.
     */
    public static String toHexString(byte b) {
	int bb = (int)b & 0xFF;
        if (bb > 0x0F)
	    return "0x" + Integer.toHexString(bb);
       	else
	    return "0x0" + Integer.toHexString(bb);
    }

    /**
     * Always four hex digits after 0x: 0x1A gives 0x001a and (short)-1 gives 0xffff.
     */
    public static String toHexString(short s) {
	int ss = (int)s & 0xFFFF;
	if (ss > 0x0FFF) {
            return "0x" + Integer.toHexString(ss);
        } else if (ss > 0xFF) {
            return "0x0" + Integer.toHexString(ss);
	} else if (ss > 0x0F) {
            return "0x00" + Integer.toHexString(ss);
	} else {
            return "0x000" + Integer.toHexString(ss);
	}
    }

    public static String toHexString(int i) {
        // Negative values and values from 0x10000000 up already produce eight hex digits. Others
        // are zero-padded to eight: 255 gives "0x000000ff".
        if (i < 0 || i > 0x0FFFFFFF) {
            return "0x" + Integer.toHexString(i);
        } else if (i > 0xFFFFFF) {
            return "0x0" + Integer.toHexString(i);
        } else if (i > 0x0FFFFF) {
            return "0x00" +	Integer.toHexString(i);
	} else if (i > 0x0000FFFF) {
            return "0x000" + Integer.toHexString(i);
	} else if (i > 0x00000FFF) {
            return "0x0000" + Integer.toHexString(i);
	} else if (i > 0x000000FF) {
            return "0x00000" + Integer.toHexString(i);
	} else if (i > 0x0000000F) {
            return "0x000000" + Integer.toHexString(i);
	} else {
            return "0x0000000" + Integer.toHexString(i);
	}
    }

    /**
     * Emits the low two bytes of i, high byte first, each followed by ", " including the last:
     * 0x1234 gives "0x12, 0x34, ".
     */
    public static String to16BitHexString (int i) {
        String res = toHexString((byte)(i >> 8));
        res = res + ", ";
        res = res + toHexString((byte)(i));
        res = res + ", ";
        return res;
    }

    /**
     * Same pattern for the low three bytes; higher bits are dropped, so 0x123456 gives "0x12,
     * 0x34, 0x56, ".
     */
    public static String to24BitHexString(int i) {
        String res = toHexString((byte)(i >> 16));
        res = res + ", ";
        res = res + toHexString((byte)(i >> 8));
        res = res + ", ";
        res = res + toHexString((byte)(i));
        res = res + ", ";
        return res;
    }

    /**
     * All four bytes, most significant first, each with its own trailing ", ".
     */
    public static String to32BitHexString (int i) {
        String res = toHexString((byte)(i >> 24));
        res = res + ", ";
        res = res + toHexString((byte)(i >> 16));
        res = res + ", ";
        res = res + toHexString((byte)(i >> 8));
        res = res + ", ";
        res = res + toHexString((byte)(i));
        res = res + ", ";
        return res;
    }

    /**
     * With the 32-bit flag the address prints as eight digits; otherwise it is cut to its low 16
     * bits, so 0x12345 prints as 0x2345.
     */
    public static String toAddressString(int i) {
        if (Main.FLAG_32_BIT) {
            return toHexString (i);
        } else {
            return toHexString ((short)i);
        }
    }

    public static String toHexString(byte[] ba) {
	return toHexString(ba, ":");
    }

    public static String toHexString(byte[] ba, String sep) {
        // A null array yields an empty string, and so does an empty one, since nothing is
        // appended.
        if (ba == null) {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        // Each byte is followed by sep, so {1, -1} with ":" builds "0x01:0xff:" before the
        // trailing separator is dropped.
        for (int i = 0; i < ba.length; i++) {
            buff.append(toHexString(ba[i]) + sep);
        }
        // drop the trailing separator, if anything was written
        if (buff.length() >= sep.length()) {
            buff.setLength(buff.length() - sep.length());
        }
        return buff.toString();
    }
}

package com.sun.javacard.apdutool;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the APDU tool: information to standard output, warnings and errors to standard
 * error, texts from the tool's bundle.
 */
public class Msg {

    protected static final ResourceBundle messages =
        ResourceBundle.getBundle("com/sun/javacard/apdutool/MessagesBundle");

    public static void info(String s) {
        System.out.println(s);
    }

    public static void info(String s, Object args[]) {
        System.out.println(getMessage(s, args));
    }

    public static void warn(String s, Object args[]) {
        System.err.println(messages.getString("Msg.warning") + " " + getMessage(s, args));
    }

    public static void error(String s, Object args[]) {
        System.err.println(messages.getString("Msg.error") + " " + getMessage(s, args));
    }

    public static String getMessage(String s) {
        return messages.getString(s);
    }

    public static String getMessage(String s, Object[] args) {
        return MessageFormat.format(messages.getString(s), args);
    }

    /**
     * Two lower-case hex digits, no prefix: (byte)0x9F gives "9f".
     */
    public static String toHexString(byte b) {
        int bb = b & 0xFF;
        if (bb > 0x0F) {
            return Integer.toHexString(bb);
        } else {
            return "0" + Integer.toHexString(bb);
        }
    }
}

package com.sun.javacard.util;

/**
 * String checks shared by the tools.
 */
public class StringUtils {

    /**
     * A define symbol of an APDU script: a letter or underscore, then letters, digits and
     * underscores.
     */
    public static boolean isValidAPDUScriptDefine(String symbol) {
        return symbol != null && symbol.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    /**
     * The RID of an AID written as //aid/RID/PIX, or null when the AID has no such form.
     */
    public static String getRIDFromAID(String aid) {
        if (aid == null || !aid.startsWith("//aid/")) {
            return null;
        }
        String rest = aid.substring("//aid/".length());
        int slash = rest.indexOf('/');
        return slash == -1 ? rest : rest.substring(0, slash);
    }

    /**
     * A dotted name of Java identifiers.
     */
    public static boolean isValidClassName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Collects errors and warnings as pairs of item name and message. printDiagnostics lists them with
 * caller-supplied words and then prints the counts and a result line.
 */
package com.sun.javacard.util;

import java.util.Vector;

/**
 * The errors and warnings of a validation or packaging run, each with the item it concerns.
 */
public class Diagnostics {

    /**
     * Starts false, so isOk stays false until a caller sets ok to true, even with no errors.
     */
    public boolean ok = false;

    /**
     * Each entry is {item, message}.
     */
    private Vector<String[]> errors = new Vector<String[]>();
    private Vector<String[]> warnings = new Vector<String[]>();

    public Diagnostics() {
    }

    public void addError(String item, String msg) {
        errors.add(new String[] {item, msg});
    }

    public void addWarning(String item, String msg) {
        warnings.add(new String[] {item, msg});
    }

    public boolean isOk() {
        return ok && errors.isEmpty();
    }

    public void printDiagnostics(String resultMsg, String toolName, String errorsWord,
            String warningsWord, String errorWord, String warningWord) {
        for (String[] e : errors) {
            // With errorWord "error" this prints "[ error] Signer[k]: msg".
            System.out.println("[ " + errorWord + "] " + e[0] + ": " + e[1]);
        }
        for (String[] w : warnings) {
            System.out.println("[ " + warningWord + "] " + w[0] + ": " + w[1]);
        }
        // For example "tool: 2 errors, 1 warnings", counting entries and not distinct items.
        System.out.println(toolName + ": " + errors.size() + " " + errorsWord + ", "
                + warnings.size() + " " + warningsWord);
        System.out.println(resultMsg);
    }
}

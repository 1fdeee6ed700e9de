/*
 * Unchecked exception whose message is formatted by Messages from a message ID and arguments; the
 * constructors differ only in how many int and Object arguments they pass through. The static
 * warning methods print formatted warnings and increment Messages.numWarning unless noWarn is set,
 * which the command-line drivers do for -nowarn, while generalMessage prints whether or not
 * warnings are suppressed.
 */
package com.sun.javacard.offcardverifier;

public class VerifierError extends RuntimeException {

    public VerifierError(String messageID) {
        super(Messages.format(messageID));
    }

    /**
     * The array overload passes its elements as the format arguments.
     */
    public VerifierError(String messageID, Object[] args) {
        super(Messages.format(messageID, args));
    }

    public VerifierError(String messageID, Object arg0) {
        super(Messages.format(messageID, arg0));
    }

    public VerifierError(String messageID, Object arg0, Object arg1) {
        super(Messages.format(messageID, arg0, arg1));
    }

    public VerifierError(String messageID, Object arg0, Object arg1, Object arg2)
    {
        super(Messages.format(messageID, arg0, arg1, arg2));
    }

    public VerifierError(String messageID, int arg0) {
        super(Messages.format(messageID, arg0));
    }

    public VerifierError(String messageID, int arg0, int arg1) {
        super(Messages.format(messageID, arg0, arg1));
    }

    public VerifierError(String messageID, int arg0, Object arg1) {
        super(Messages.format(messageID, arg0, arg1));
    }

    public VerifierError(String messageID, Object arg0, int arg1) {
        super(Messages.format(messageID, arg0, arg1));
    }

    public VerifierError(String messageID, int arg0, Object arg1, Object arg2) {
        super(Messages.format(messageID, arg0, arg1, arg2));
    }

    public VerifierError(String messageID, Object arg0, int arg1, int arg2) {
        super(Messages.format(messageID, arg0, arg1, arg2));
    }

    public VerifierError(String messageID, int arg0, int arg1, int arg2) {
        super(Messages.format(messageID, arg0, arg1, arg2));
    }

    public VerifierError(String messageID, int arg0, int arg1, int arg2,
                         int arg3)
    {
        super(Messages.format(messageID, arg0, arg1, arg2, arg3));
    }

    public VerifierError(String messageID, Object arg0, int arg1, int arg2,
                         int arg3, int arg4)
    {
        super(Messages.format(messageID, arg0, arg1, arg2, arg3, arg4));
    }

    public VerifierError(String messageID, Object arg0, Object arg1, int arg2,
                         int arg3, int arg4, int arg5)
    {
        super(Messages.format(messageID, arg0, arg1, arg2, arg3, arg4, arg5));
    }

    /**
     * Print warning if noWarn flag is not set.
    */
    public static void warning(String messageID) {
        if(!noWarn)
        {
            Messages.println(messageID);
            // Suppressed warnings are not counted, so the warning totals the drivers report leave
            // them out.
            Messages.numWarning++;
        }
    }

    public static void warning(String messageID, Object arg0) {
        if(!noWarn)
        {
            Messages.println(messageID, arg0);
            Messages.numWarning++;
        }
    }

    public static void warning(String messageID, Object arg0, Object arg1) {
        if(!noWarn)
        {
            Messages.println(messageID, arg0, arg1);
            Messages.numWarning++;
        }
    }

    public static void warning(String messageID, int arg0) {
        if(!noWarn)
        {
            Messages.println(messageID, arg0);
            Messages.numWarning++;
        }
    }

    /**
     * Printed even when noWarn is set and not counted as a warning.
     */
    public static void generalMessage(String messageID) {
        Messages.println(messageID);
    }

    /**
     * Process-wide and never reset in the shown code, so once set it holds for every later file
     * and call.
     */
    public static boolean noWarn = false;
}

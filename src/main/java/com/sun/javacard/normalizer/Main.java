package com.sun.javacard.normalizer;

import com.sun.javacard.cli.Tool;

import java.util.Arrays;

/**
 * The <code>Main</code> class is used as entry point for normalizer <code>main</code> or internal usage.
 * <p>
 * The entry point is the method {@link #execute(String[], boolean) }.
 *
 */

public class Main extends Tool {

    public static final String COPYRIGHT_IN_ENGLISH = "";
    public static final String COPYRIGHT_IN_FRENCH = "";

    /**
     * Executes the normalizer according to <code>args</code>. See {@link #execute(String[], boolean) }.
     *
     * @param args An array of command line arguments
     * @return exit code of the tool execution, 1 if an exception occurred.
     */
    public static int execute(String[] args) {
        return execute(args, false);
    }

    /**
     * Executes the normalizer according to <code>args</code>.
     * <p>
     * A leading <code>diagnose</code> argument is removed and makes the stack trace of a failure be printed.
     *
     * @param args An array of command line arguments.
     * @param withDiagnostics A flag passed on to the tool run.
     * @return exit code of the tool execution, 1 if an exception occurred.
     */
    public static int execute(String[] args, boolean withDiagnostics) {
        // Stays 1 unless runTool returns normally, so every exception ends in exit code 1.
        int status = 1;
        boolean diagnose = false;
        // Only a leading "diagnose" is recognised. It is stripped so the tool never sees it as a
        // sub command name, and it only decides whether a stack trace is printed.
        if (args.length > 0 && args[0].equals("diagnose")) {
            diagnose = true;
            args = Arrays.copyOfRange(args, 1, args.length);
        }

        Main tool = new Main();

        try {
            status = tool.runTool(args,withDiagnostics);
        } catch (Exception e) {
            // Some exceptions carry no message; toString still logs the class name then.
            if (e.getLocalizedMessage() != null) {
                tool.toolsLogger.severe(e.getLocalizedMessage());
            } else {
                tool.toolsLogger.severe(e.toString());
            }
            if (diagnose) {
                e.printStackTrace();
            }

            status = 1;
        }

        return status;
    }

    public Main() {
        // Base name of the message bundle. The same three names are listed in HelpCommand for help
        // lookup.
        super("com/sun/javacard/normalizer/messages");
        registerSubCommand("normalize", NormalizeCommand.class);
        registerSubCommand("copyright", CopyrightCommand.class);
        registerSubCommand("help", HelpCommand.class);
    }
    
    /**
     * The entry point executing the normalizer according to args specified.
     * @param args An array of command line arguments
     */
    public static void main(String[] args){
        System.exit(execute(args));
    }
}

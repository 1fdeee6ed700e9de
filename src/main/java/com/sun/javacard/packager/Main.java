/*
 * Entry point of the packager command-line tool: it registers the five subcommands with Tool and
 * runs the one named in the arguments. Any exception from runTool is logged with its localized
 * message, or with toString() when that is null, and turned into result 1.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.Tool;

public class Main extends Tool {

    /**
     * Runs the tool.
     * 
     * @param args argument
     * @return the result
     */

    public static int execute(final String[] args) {
	return execute (args, false);
    }

    /**
     * callOnCard is passed straight to runTool. invokePackager sets it to true, and main() leaves
     * it false.
     */
    public static int execute(final String args[], boolean callOnCard) {
	int result = 0;
	Main main = new Main ();
	try {
	    result = main.runTool(args, callOnCard);
	} catch (Exception e) {
	    if (e.getLocalizedMessage() != null) {
		main.toolsLogger.severe(e.getLocalizedMessage());
	    } else {
		main.toolsLogger.severe(e.toString());
	    }
	    result = 1;
	}
	return result;
    }

    public static boolean invokePackager (String [] args) {
	return execute (args, true) == 0;
    }
    
    public Main() {
	super("com/sun/javacard/packager/messages");
	registerSubCommand("create", CreateCommand.class);
	registerSubCommand("validate", ValidateCommand.class);
	registerSubCommand("sign", SignCommand.class);
	registerSubCommand("copyright", CopyrightCommand.class);
	registerSubCommand("help", HelpCommand.class);
    }
    
    public static final String COPYRIGHT_IN_ENGLISH = "";
    
    public static final String COPYRIGHT_IN_FRENCH = "";
    
	/**
	 * Starts up the tool
	 *
	 * @param args argument specified in the command line.
	 */
	public static void main(String args[]) {
	    // The tool's result becomes the process exit status, with 0 for success.
	    System.exit (execute (args));
	}
}

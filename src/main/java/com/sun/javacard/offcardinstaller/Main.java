/*
 * Entry point of the off-card installer. The constructor registers the sub-command classes under
 * their names. execute runs the tool on the arguments and turns any exception into a severe log
 * message and status 1, and main exits the JVM with that status.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.Tool;

/**
 * The <code>Main</code> class is the <code>main</code> class of the Off-card
 * Installer.
 * 
 * 
 */
public class Main extends Tool {

    public static final String COPYRIGHT_IN_ENGLISH = "";
    public static final String COPYRIGHT_IN_FRENCH = "";

    public static int execute(String[] args) {
        int status = 1;

        Main tool = new Main();

        try {
            status = tool.runTool(args);
        } catch (Exception e) {
            // Only the localized message is logged, with no stack trace.
            tool.toolsLogger.severe(e.getLocalizedMessage());
            status = 1;
        }

        return status;
    }

    public static void main(String[] args) {
        System.exit(execute(args));
    }

    public Main() {
        super("com/sun/javacard/offcardinstaller/messages");

        registerSubCommand("load", LoadCommand.class);
        registerSubCommand("create", CreateCommand.class);
        registerSubCommand("delete", DeleteCommand.class);
        registerSubCommand("unload", UnloadCommand.class);
        registerSubCommand("list", ListCommand.class);
        registerSubCommand("help", HelpCommand.class);
    }
}

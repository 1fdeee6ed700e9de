/*
 * Prints help for the off-card installer. With no argument it prints the general help lines; with
 * a known sub-command name it prints the lines under "help." plus that name; with an unknown name
 * it writes a severe log message. execute returns 0 whenever it completes.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

/**
 * The <code>HelpCommand</code> class is a {@link SubCommand} which performs sub
 * command-specific help management.
 * 
 */
public class HelpCommand extends SubCommand {

    private static final String NAME = "help";
    private static final ArrayList<String> subCommands = new ArrayList<String>() {

        {
            add("load");
            add("create");
            add("delete");
            add("unload");
            add("list");
            add("help");
            add("copyright");
        }

    };

    public HelpCommand() {
        super(NAME);
    }

    @Override
    public void setup() {
    }

    @Override
    public int execute() throws Exception {
        if (argumentsArray.length <= 0) {
            printDefaultHelp();
        } else {
            // Any arguments after the first are ignored.
            printHelpAbout(argumentsArray[0]);
        }

        return 0;
    }

    private void printHelpAbout(String subCommand) {
        if (!subCommands.contains(subCommand)) {
            String message = (String) toolsLogger.getResourceBundle().getObject(
                    "help.error.1");
            toolsLogger.severe(message + ": " + subCommand);
        } else if (subCommand.equals("help")) {
            printLines("help");
        } else {
            printLines("help." + subCommand);
        }
    }

    private void printDefaultHelp() {
        printLines("help");
    }

}

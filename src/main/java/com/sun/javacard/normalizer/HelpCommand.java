/*
 * Prints help for the normalizer. With no argument it prints the lines under the general help key.
 * With a sub-command name it prints that sub-command's help, or logs an error for an unknown name.
 * Only the first argument is read, and execute returns 0 whenever it completes.
 */
package com.sun.javacard.normalizer;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

/**
 * The <code>HelpCommand</code> class is a {@link SubCommand} which performs sub command-specific help management.
 */
public class HelpCommand extends SubCommand {

    private static final ArrayList<String> SUB_COMMANDS = new ArrayList<String>() {
        {
            add("normalize");
            add("help");
            add("copyright");
        }
    };

    public HelpCommand() {
        super("help");
    }

    @Override
    public void setup() {
    }

    @Override
    public int execute() throws Exception {
        if (argumentsArray.length <= 0) {
            printLines("help");
        } else {
            printHelpAbout(argumentsArray[0]);
        }
        return 0;
    }

    private void printHelpAbout(String subCommand) {
        if (!SUB_COMMANDS.contains(subCommand)) {
            String message = (String) toolsLogger.getResourceBundle().getObject(
                    "help.error.1");
            toolsLogger.severe(message + ": " + subCommand);
        } else {
            printLines("help." + subCommand);
        }
    }
}

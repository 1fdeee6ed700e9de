/*
 * Prints help text from the resource bundle: the general help lines when there is no argument,
 * otherwise the lines for the named subcommand.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

public class HelpCommand extends SubCommand {

    public HelpCommand() {
        super("help");
    }

    /**
     * Filled by an instance initializer in an anonymous subclass.
     */
    private static final ArrayList<String> SUB_COMMANDS = new ArrayList<String>() {
        {
            this.add("create");
            this.add("validate");
            this.add("help");
            this.add("copyright");
            this.add("sign");
        }

    };

    @Override
    public void setup() {
    }

    @Override
    public int execute() throws Exception {
        if (argumentsArray.length <= 0)
            printLines("help");
        else
            printHelpAbout(argumentsArray[0]);
        return 0;
    }

    private void printHelpAbout(String subCommand) {
        // Names outside SUB_COMMANDS get the help.error.1 message plus the name, yet execute()
        // still returns 0.
        if (!SUB_COMMANDS.contains(subCommand)) {
            String message = (String) toolsLogger.getResourceBundle().getObject("help.error.1");
            toolsLogger.severe(message+": " + subCommand);
        } else {
            printLines("help."+subCommand);
        }
    }
}

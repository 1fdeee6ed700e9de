package com.sun.javacard.debugproxy;

import com.sun.javacard.cli.SubCommand;

import java.util.ArrayList;

/**
 * This class handles the 'help' sub command of JCPROXY.
 */
public class HelpCommand extends SubCommand {

    /**
     * Help topics. Any other name is logged as severe with the help.error.1 message and no usage
     * is printed.
     */
    private static final ArrayList<String> subCommands = new ArrayList<String>() {

        {
            add(Constants.HELP);
            add(Constants.COPYRIGHT);
            add(Constants.DEBUG);
        }
    };

    /**
     * This constructor sets the command name to 'help' for
     * the super class.
     */
    public HelpCommand() {
        super(Constants.HELP);
    }

    /**
     * This class does not need any special initialization
     * apart from the ones done in the super class constructor.
     */
    @Override
    public void setup() {
    }

    /**
     * This method depicts the 'help' usage pattern.
     *
     * @return 0
     */
    public int execute() throws Exception {
        // Only the first argument is used, and any further ones are ignored.
        if (argumentsArray.length <= 0) {
            printDefaultHelp();
        } else {
            printHelpAbout(argumentsArray[0]);
        }
        return 0;
    }

    /**
     * This methods prints the usage as applicable to the
     * sub command for which help information is requested.
     *
     * @param subCommandName for which help is needed.
     */
    private void printHelpAbout(String subCommandName) {
        if (!subCommands.contains(subCommandName)) {
            String message = (String) toolsLogger.getResourceBundle().getObject("help.error.1");
            toolsLogger.severe(message + ": " + subCommandName);
        } else {
            // Help on "help" shares the "help" key with the no-argument case, so both print the
            // same text.
            if (subCommandName.equals(Constants.HELP)) {
                printLines("help");
            } else {
                printLines("help." + subCommandName);
            }
        }
    }

    /**
     * Method prints the generic help information pertaining to
     * JCPROXY.
     */
    private void printDefaultHelp() {
        printLines("help");
    }
}

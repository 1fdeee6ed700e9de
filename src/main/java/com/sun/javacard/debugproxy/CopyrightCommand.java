package com.sun.javacard.debugproxy;

import com.sun.javacard.cli.SubCommand;

/**
 * This class implements the JCPROXY 'copyright' sub command.
 */
public class CopyrightCommand extends SubCommand {

    /**
     * Initializes the internal data structures of the command.
     * The class constructor sets the command name to "copyright".
     */
    public CopyrightCommand() {
        super(Constants.COPYRIGHT);
    }

    /**
     * This command takes no options.
     */
    @Override
    public void setup() {
    }

    /**
     * Method executes the copyright command and prints the
     * copyright notices.
     */
    public int execute() throws Exception {
        printLines("help.copyrightnotice");
        return 0;
    }
}

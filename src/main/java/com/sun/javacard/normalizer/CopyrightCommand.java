package com.sun.javacard.normalizer;

import com.sun.javacard.cli.SubCommand;

/**
 * The "copyright" subcommand prints the copyright notice.
 */
public class CopyrightCommand extends SubCommand {

    public CopyrightCommand() {
        super("copyright");
    }

    @Override
    public void setup() {
    }

    @Override
    public int execute() throws Exception {
        printLines("help.copyrightnotice");
        return 0;
    }
}

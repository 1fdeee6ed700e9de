package com.sun.javacard.cli;

import org.apache.commons.cli.Option;

/**
 * A subcommand option. The two-argument form takes exactly one value; help texts live in the
 * tools' bundles.
 */
public class CommandOption extends Option {

    public CommandOption(String opt, String longOpt) {
        this(opt, longOpt, true);
    }

    public CommandOption(String opt, String longOpt, boolean hasArg) {
        super(opt, longOpt, hasArg, null);
    }
}

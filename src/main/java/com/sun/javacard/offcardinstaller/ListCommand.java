/*
 * Implements the list sub-command: -d asks for detailed output, positional arguments are rejected
 * with list.error.1, and the status of targetHelper.list against the card manager URL is returned.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The <code>ListCommand</code> class is a {@link SubCommand} which performs sub
 * command-specific management.
 * 
 */
public class ListCommand extends InstallerSubCommand {

    private static final String NAME = "list";

    public ListCommand() {
        super(NAME);
    }

    @Override
    public void setup() {
        // Only the presence of -d is checked below; its value is never read.
        addOption(new CommandOption("d", "detailed", false));
    }

    @Override
    public int execute() throws Exception {
        boolean detailed = false;

        for (Option option : optionsArray) {
            if (option.getOpt().equals("d")) {
                detailed = true;
            }
        }

        if (argumentsArray != null && argumentsArray.length > 0) {
            String arguments = Arrays.toString(argumentsArray);
            throw new Exception(getFormattedResourceString("list.error.1",
                    arguments));
        }

        toolsLogger.info("[Listing applications and instances from " + url + "]");

        return targetHelper.list(url, user, password, detailed);
    }

}

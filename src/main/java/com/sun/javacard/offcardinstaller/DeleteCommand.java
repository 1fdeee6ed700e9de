/*
 * Implements the delete sub-command: it reads the instance ID from -i, rejects positional
 * arguments with delete.error.2, logs the request and returns the status of targetHelper.delete
 * against the card manager URL.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The <code>DeleteCommand</code> class is a {@link SubCommand} which performs
 * sub command-specific management.
 * 
 */
public class DeleteCommand extends InstallerSubCommand {

    private static final String NAME = "delete";

    public DeleteCommand() {
        super(NAME);
    }

    @Override
    public void setup() {
        addOption(new CommandOption("i", "instance"));
    }

    @Override
    public int execute() throws Exception {
        String instance = null;

        // Without -i, instance stays null and is passed to the helper as null.
        for (Option option : optionsArray) {
            if (option.getOpt().equals("i")) {
                instance = option.getValue();
            }
        }

        if (argumentsArray != null && argumentsArray.length > 0) {
            String arguments = Arrays.toString(argumentsArray);
            throw new Exception(getFormattedResourceString("delete.error.2",
                    arguments));
        }

        toolsLogger.info("[Deleting an instance " + instance + " from " + url
                + "]");

        return targetHelper.delete(url, user, password, instance);
    }

}

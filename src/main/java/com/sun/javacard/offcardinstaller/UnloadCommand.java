/*
 * Runs the unload subcommand: setup registers a name option and a force flag that takes no value,
 * and execute reads both back from the parsed options, rejects any positional argument, logs the
 * request and passes the name, force flag, target URL and credentials to the target helper, whose
 * result it returns.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The <code>UnloadCommand</code> class is a {@link SubCommand} which performs
 * sub command-specific management.
 * 
 */
public class UnloadCommand extends InstallerSubCommand {

    private static final String NAME = "unload";

    public UnloadCommand() {
        super(NAME);
    }

    @Override
    public void setup() {
        addOption(new CommandOption("n", "name"));
        // -f takes no value.
        addOption(new CommandOption("f", "force", false));
    }

    @Override
    public int execute() throws Exception {
        String name = null;
        boolean force = false;

        // With -n given more than once the last value wins; name stays null when -n is absent, and
        // is still logged and passed on as null.
        for (Option option : optionsArray) {
            if (option.getOpt().equals("n")) {
                name = option.getValue();
            }
            if (option.getOpt().equals("f")) {
                force = true;
            }
        }

        // unload takes no positional arguments.
        if (argumentsArray != null && argumentsArray.length > 0) {
            String arguments = Arrays.toString(argumentsArray);
            throw new Exception(getFormattedResourceString("unload.error.2",
                    arguments));
        }

        toolsLogger.info("[Unloading app bundle " + name + " from " + url
                + "]");

        return targetHelper.unload(url, user, password, name, force);
    }

}

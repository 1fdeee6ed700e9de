/*
 * Implements the create sub-command, which asks the card manager to create an applet instance. The
 * card manager URL, user and password come from InstallerSubCommand. This class reads the name,
 * applet, instance, data and config options, rejects positional arguments, logs the request and
 * returns the status from targetHelper.create.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;

import java.util.Arrays;

import org.apache.commons.cli.Option;

/**
 * The <code>CreateCommand</code> class is a {@link SubCommand} which performs
 * sub command-specific management.
 * 
 */
public class CreateCommand extends InstallerSubCommand {

    private static final String NAME = "create";

    public CreateCommand() {
        super(NAME);
    }

    @Override
    public void setup() {
        addOption(new CommandOption("n", "name"));
        addOption(new CommandOption("a", "applet"));
        addOption(new CommandOption("i", "instance"));
        addOption(new CommandOption("d", "data"));
        addOption(new CommandOption("g", "config"));
    }

    @Override
    public int execute() throws Exception {
        String name = null;
        String applet = null;
        String instance = null;
        String data = null;
        String config = null;

        // Options are matched by short name; if one is given twice, the later value overwrites the
        // earlier one. Any option that is left out stays null and is passed on as null.
        for (Option option : optionsArray) {
            if (option.getOpt().equals("n")) {
                name = option.getValue();
            }
            if (option.getOpt().equals("a")) {
                applet = option.getValue();
            }
            if (option.getOpt().equals("i")) {
                instance = option.getValue();
            }
            if (option.getOpt().equals("d")) {
                data = option.getValue();
            }
            if (option.getOpt().equals("g")) {
                config = option.getValue();
            }
        }
        // Any positional argument is an error; Arrays.toString lists all of them in the message,
        // for example [a, b].
        if (argumentsArray != null && argumentsArray.length > 0) {
            String arguments = Arrays.toString(argumentsArray);
            throw new Exception(getFormattedResourceString("create.error.2",
                    arguments));
        }
        // The two log lines differ only in whether an explicit instance ID was given.
        if (instance != null) {
            toolsLogger.info("[Creating an instance of " + name
                            + " with instance ID " + instance + " on " + url + "]");
        } else {
            toolsLogger.info("[Creating an instance of " + name
                            + " with default instance ID on " + url + "]");
        }
        
        // The helper's return value becomes the tool's exit status.
        return targetHelper.create(url, user, password, name, applet, instance, data, config);        
    }

}

/*
 * Base for the card-manager sub-commands. Its constructor registers the c, u and p options. Its
 * final parse reads them into url, user and password, creates the RITargetHelper and checks the
 * URL before a subclass's execute uses them.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;

import java.net.URI;

import org.apache.commons.cli.Option;

/**
 * The <code>InstallerSubCommand</code> class is a common abstract class for all
 * Off-card Installer specific sub commands which is responsible for parsing
 * arguments common for all the sub commands.
 * 
 */
public abstract class InstallerSubCommand extends SubCommand {

    protected TargetHelper targetHelper;

    protected String url;

    protected String user;

    protected String password;

    public InstallerSubCommand(String subCommandName) {
        super(subCommandName);

        // Sets the commons-logging Log implementation to NoOpLog, which silences commons-logging
        // output for the rest of the JVM.
        System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.NoOpLog");

        addOption(new CommandOption("c", "cardmanager"));
        addOption(new CommandOption("u", "user"));
        addOption(new CommandOption("p", "password"));
    }

    @Override
    public final void parse(String[] args) throws Exception {
        super.parse(args);

        // A repeated option keeps its last value; user and password stay null when they are
        // absent.
        for (Option option : optionsArray) {
            if (option.getOpt().equals("c")) {
                url = option.getValue();
            }

            if (option.getOpt().equals("u")) {
                user = option.getValue();
            }

            if (option.getOpt().equals("p")) {
                password = option.getValue();
            }
        }

        targetHelper = new RITargetHelper(resourceBundle, toolsLogger);

        if (url == null) {
            throw new Exception(getResourceString("installer.error.1"));
        }

        URI uri = null;
        try {
            uri = new URI(url);
        } catch (java.net.URISyntaxException e1) {
            throw new Exception(getResourceString("installer.error.1") );
        }

        if (uri.getHost() == null) {
            throw new Exception(getResourceString("installer.error.1"));
        }
    }
}

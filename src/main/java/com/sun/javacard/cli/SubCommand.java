/*
 * Base for one subcommand of a command-line tool: the constructor registers a verbose flag,
 * subclasses add their own options during setup, parse fills the command line, the parsed option
 * and argument arrays and the verbose flag, and execute does the work. The resource bundle and
 * logger arrive through setters before setup. The resource string helpers and printLines read the
 * bundle, so they need setResourceBundle to have run first.
 */
package com.sun.javacard.cli;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * A subcommand contains options and code to execute the subcommand
 */
public abstract class SubCommand {

    public static final String SHORT_VERBOSE = "v";
    public static final String LONG_VERBOSE = "verbose";

    protected ResourceBundle resourceBundle;
    protected JCToolsLogger toolsLogger;

    protected String name;
    protected boolean verbose;

    /**
     * Null until parse has run; the option and argument arrays below are also set only by parse.
     */
    protected CommandLine commandLine = null;

    protected Options options = new Options();
    protected String[] argumentsArray;
    protected Option[] optionsArray;

    public SubCommand(String name) {
        this.name = name;
        // Every subcommand thus accepts -v or --verbose without declaring it in its own setup.
        options.addOption(new CommandOption(SHORT_VERBOSE, LONG_VERBOSE, false));
    }

    /**
     * Setup this subcommand so that its configuration is fully configured
     */
    public abstract void setup();

    /**
     * Execute this subcommand
     */
    public abstract int execute() throws Exception;


    /**
     * Parse the arguments for commands and options
     * @param args command line arguments
     * @throws Exception parsing errors
     */
    public void parse(String[] args) throws Exception {
        // Only options already added by this point are matched, so setup has to finish before
        // parse is called.
        commandLine = new JcBasicParser().parse(options, args);
        optionsArray =  commandLine.getOptions();
        argumentsArray = commandLine.getArgs();
        for (Option option : optionsArray) {
            // Matches on the short name; verbose is only ever set to true here and is not cleared
            // by a later parse.
            if (option.getOpt().equals(SHORT_VERBOSE)) {
                verbose = true;
            }
        }
    }

    public final void addOption(Option option) {
        options.addOption(option);
    }

    public final void addOptionGroup(OptionGroup optionGroup) {
        options.addOptionGroup(optionGroup);
    }

    public final void setResourceBundle(ResourceBundle bundle) {
        this.resourceBundle = bundle;
    }

    public final void setLogger(JCToolsLogger logger) {
        this.toolsLogger = logger;
    }
    
    public final String getResourceString(String key) {
        return resourceBundle.getString(key);
    }

    public final String getFormattedResourceString(String key, Object... args) {
        return MessageFormat.format(resourceBundle.getString(key), args);
    }

    public final String getName() {
        return name;
    }

    /**
     * Prints resources prefix.0, prefix.1 and so on until the first missing key ends the loop, so
     * a gap at prefix.2 hides prefix.3. Each value is trimmed and then loses one leading and one
     * trailing quote, so a stored value "  Usage" prints with its two leading spaces kept.
     */
    public final void printLines(String resourcePrefix) {
        String s = null;

        try {
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                try {
                    s = getResourceString(resourcePrefix + "." + i);
                } catch (Exception e) {
                    break;
                }
                s = s.trim();
                if (s.startsWith("\"")) {
                    s = s.substring(1);
                }
                if (s.endsWith("\"")) {
                    s = s.substring(0, s.length() - 1);
                }
                System.out.println(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Options getOptions() {
        return options;
    }

    public final String[] getArgumentsArray() {
        return argumentsArray;
    }

    public final Option[] getOptionsArray() {
        return optionsArray;
    }
}

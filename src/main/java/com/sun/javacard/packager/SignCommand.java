/*
 * Reads the sign options into its own Signer, checks that the keystore, alias, passkey and
 * storepass are all set and that exactly one file argument was given, and hands that file to the
 * shared Packager as its output. It then initializes and runs the signer, prints its collected
 * errors and warnings, and returns 0 on success or 1 otherwise.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.packager.model.Signer;
import com.sun.javacard.util.Diagnostics;

import java.io.File;
import java.util.Vector;

import org.apache.commons.cli.Option;

/**
 * SignCommand takes care of signing a packaged file.
 * 
 */
public class SignCommand extends SubCommand {

    /**
     * This Signer is separate from the one inside the Packager singleton, so Packager's keystore,
     * alias and password setters do not reach it.
     */
    Signer signer = new Signer();

    public SignCommand() {
        super("sign");
    }

    @Override
    public void setup() {
        // execute upper-cases each long name and looks it up in OptionNames, so these long names
        // must match constants there, e.g. "keystore" to KEYSTORE.
        addOption(new CommandOption("A", "alias"));
        addOption(new CommandOption("K", "keystore"));
        addOption(new CommandOption("S", "storepass"));
        addOption(new CommandOption("P", "passkey"));
    }

    @Override
    public int execute() throws Exception {
        Packager job = Packager.getPackager();

        toolsLogger.info("sign.info.1");
        //check for every option mentioned on the command line and apply to the signer.
        for (Option o : optionsArray) {
            // A long name with no OptionNames constant makes valueOf throw, so the default branch
            // only sees known constants that this switch does not handle.
            switch (OptionNames.valueOf(o.getLongOpt().toUpperCase())) {

                case KEYSTORE:
                    signer.setKeystore(o.getValue());
                    break;

                case ALIAS:
                    signer.setAlias(o.getValue());
                    break;

                case STOREPASS:
                    signer.setStorepass(o.getValue());
                    break;

                case PASSKEY:
                    signer.setPasskey(o.getValue());
                    break;

                case VERBOSE:
                    break;

                default:
                    // Builds a label from whichever names exist, e.g. "K (or) keystore" when both
                    // are set, or just "keystore" when the short name is null.
                    String opt = o.getOpt();
                    String longOpt = o.getLongOpt();

                    String mainString = "";
                    if (opt != null) {
                        mainString += opt;
                    }

                    if (opt != null && longOpt != null) {
                        mainString += " (or) ";
                    }

                    if (longOpt != null) {
                        mainString += longOpt;
                    }
                    throw new Exception("Unknown option " + mainString);
            }
        }

        //the argument is taken to be the file to sign. Make sure that exactly
        //one of these is specified.
        if (argumentsArray != null && argumentsArray.length == 1) {
            //verify the input values.
            if (validateCommandLine(signer) != 0) {
                // A missing setting gives exit code 1 without throwing, and the output file is
                // never set.
                return 1;
            }
            job.setOut(new File(argumentsArray[0]));
        } else {
            toolsLogger.severe(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
            throw new Exception(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
        }

        toolsLogger.info("sign.info.2");
        // Signing is marked as required here, since this command always signs.
        signer.setRequired(true);
        signer.initialize();
        // Signing runs only if initialization reported no problems; the later isOk check still
        // decides the exit code either way.
        if (signer.isOk(false)) {
            signer.process();
        }

        toolsLogger.info("sign.info.3");
        Diagnostics diagnostics = new Diagnostics();
        signer.gatherDiagnostics(diagnostics);
        boolean ok = signer.isOk(true);

        diagnostics.printDiagnostics(ok ? ErrorKey.SUCCESS.getMessage() : ErrorKey.FAILED.getMessage(),
                "Packager/sign",
                ErrorKey.Error2.getMessage(),
                ErrorKey.Warning2.getMessage(),
                ErrorKey.Error1.getMessage(),
                ErrorKey.Warning1.getMessage());

        return ok ? 0 : 1;
    }

    /**
     * Checks all four settings and logs every missing one, not just the first, then returns 1 if
     * any was missing and 0 otherwise.
     */
    private int validateCommandLine(Signer signer) {
        Vector errors = new Vector();

        if (signer.getKeystore() == null) {
            errors.add(ErrorKey.MissingKeystore.getMessage());
        }

        if (signer.getAlias() == null) {
            errors.add(ErrorKey.MissingAlias.getMessage());
        }

        if (signer.getPasskey() == null) {
            errors.add(ErrorKey.MissingPassword.getMessage());
        }

        if (signer.getStorepass() == null) {
            errors.add(ErrorKey.MissingStorepass.getMessage());
        }

        if (!errors.isEmpty()) {
            for (String s : (Vector<String>) errors) {
                toolsLogger.severe("[ " + ErrorKey.Error1.getMessage() + "] " + s.trim());
            }

            return 1;
        }

        return 0;
    }
}

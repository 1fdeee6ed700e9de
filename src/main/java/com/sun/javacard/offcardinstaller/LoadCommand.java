/*
 * Implements the load sub-command: it reads the bundle type, the name, the signing properties file
 * and the novalidation switch, checks that exactly one bundle file is given, optionally validates
 * that file, and hands everything to targetHelper.load. Signing and SSL values come from the
 * properties file named by -s; if that file does not exist they stay null, but the file object is
 * still passed on. A failed validation returns 1 before the card manager is contacted.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.tools.util.JCToolsLogger;
import com.sun.javacard.util.Diagnostics;
import com.sun.javacard.validator.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.cli.Option;

/**
 * The <code>LoadCommand</code> class is a {@link SubCommand} which performs sub
 * command-specific management.
 * 
 */
public class LoadCommand extends InstallerSubCommand {

    private static final String NAME = "load";

    public LoadCommand() {
        super(NAME);
    }

    @Override
    public void setup() {
        addOption(new CommandOption("t", "type"));
        addOption(new CommandOption("n", "name"));
        addOption(new CommandOption("s", "signature"));
        addOption(new CommandOption("v", "novalidation",
                false));
    }

    @Override
    public int execute() throws Exception {
        String bundleName = null;
        String property = null;
        String signature = null;
        String certificate = null;
        String selfIdServer = null;
        String sslPrivKeyMod = null;
        String sslPrivKeyExp = null;
        String trustedCA = null;
        String acceptedIssuer = null;

        // -1 marks an unknown bundle type
        int type = -1;
        boolean validation = true;

        
        toolsLogger.info("Begin load........");
        
        for (Option option : optionsArray) {
            // novalidation is matched by its long name, while the other options are matched by
            // short name.
            if ("novalidation".equals(option.getLongOpt())) {
                validation = false;
            }

            if (option.getOpt().equals("n")) {
                bundleName = option.getValue();
            }

            if (option.getOpt().equals("s")) {
                property = option.getValue();
            }

            // Maps the -t value to a numeric type, for example web to 10 and classic-applet to 12.
            // An unrecognized value leaves -1, and a later -t replaces an earlier one because type
            // is reset each time.
            if (option.getOpt().equals("t")) {
                String runtimeType = option.getValue();
                type = -1;
                if (runtimeType.equals("classic-lib")) {
                    type = 0;
                } else if (runtimeType.equals("extension-lib")) {
                    type = 1;
                } else if (runtimeType.equals("web")) {
                    type = 10;
                } else if (runtimeType.equals("extended-applet")) {
                    type = 11;
                } else if (runtimeType.equals("classic-applet")) {
                    type = 12;
                }
            }
        }

        /*
         * Check the property
         */
        if (property == null) {
            // -s is required even though the file it names may be missing.
            throw new Exception(getResourceString("load.error.8"));
        }

        File propertyFile = new File(property);

        if (propertyFile.exists()) {
            Properties props = new Properties();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(propertyFile);
                props.load(fis);

                // A key that is absent from the file leaves the matching value null.
                certificate = props.getProperty("certificate");
                signature = props.getProperty("signature");
                selfIdServer = props.getProperty("selfIdServer");
                sslPrivKeyMod = props.getProperty("sslPrivKeyMod");
                sslPrivKeyExp = props.getProperty("sslPrivKeyExp");
                trustedCA = props.getProperty("trustedCA");
                acceptedIssuer = props.getProperty("acceptedIssuer");
            } catch (Exception e) {
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }

        // Exactly one positional argument, the bundle file, is accepted: none gives load.error.2
        // and more than one gives load.error.3.
        if (argumentsArray.length <= 0) {
            throw new Exception(getResourceString("load.error.2"));
        }

        if (argumentsArray.length > 1) {
            throw new Exception(getResourceString("load.error.3"));
        }

        File file = new File(argumentsArray[0]);

        if (validation) {
            Validator validator = new Validator();
            // The validator gets the path as given and the type from -t, which is -1 if -t is
            // absent or unrecognized.
            Diagnostics diagnostics = validator.validate(argumentsArray[0],
                    type, null);
            // The logger is fetched again with the installer's message bundle after validation and
            // before any further messages are printed.
            toolsLogger = JCToolsLogger.getLogger("com.sun.javacard.offcardinstaller",
                    "com/sun/javacard/offcardinstaller/messages");

            if (!diagnostics.isOk()) {
                // Prints the diagnostics with localized labels and stops with exit status 1,
                // without calling the helper.
                diagnostics.printDiagnostics(getResourceString("error.FAILED"),
                        "Installer/load",
                        getResourceString("error.Error2"),
                        getResourceString("error.Warning2"),
                        getResourceString("error.Error1"),
                        getResourceString("error.Warning1"));
                return 1;
            }
        }
        // Without -n no log line is written, but the load still proceeds with a null bundle name.
        if (bundleName != null) {
            toolsLogger.info("[Loading app bundle " + file + " onto " + url
                            + " with name " + bundleName + "]");

        }

        // The helper's result becomes the exit status.
        return targetHelper.load(url, user, password, bundleName, file, propertyFile,
                certificate, signature, selfIdServer, sslPrivKeyMod,
                sslPrivKeyExp, trustedCA, acceptedIssuer, type);
    }

}

package com.sun.javacard.packager;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.packager.model.ClassicLibrary;
import com.sun.javacard.packager.model.ClassicModule;
import com.sun.javacard.packager.model.ExtendedModule;
import com.sun.javacard.packager.model.ExtensionLibrary;
import com.sun.javacard.packager.model.ValidValues;
import com.sun.javacard.packager.model.WebModule;
import com.sun.javacard.tools.util.JCToolsLogger;
import com.sun.javacard.util.AIDUtils;
import com.sun.javacard.util.Diagnostics;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.validator.Validator;

import java.io.File;
import java.util.Vector;

import org.apache.commons.cli.Option;

/**
 * The "create" subcommand builds an application module or library from one folder argument, using
 * the command-line options.
 */
public class CreateCommand extends SubCommand {

    public CreateCommand() {
	super("create");
    }

    /* Sets the options that are supported by this command. */
    @Override
    public void setup() {

	addOption(new CommandOption("t", "type")); // M: specifies the type of
	// application to be created
	addOption(new CommandOption("e", "exportpath")); // O: Location of the
	// compatibility export files
	addOption(new CommandOption("p", "packageaid")); // O: AID of the
	// package
	addOption(new CommandOption("s", "sign", false)); // O: The package is
	// to be signed
	addOption(new CommandOption("A", "alias")); // O(S): alias used to sign
	// the package
	addOption(new CommandOption("K", "keystore")); // O(S): the keystore to
	// use
	addOption(new CommandOption("S", "storepass")); // O(S): the password to
	// access the keystore
	addOption(new CommandOption("P", "passkey")); // O(S): The password for
	// the private key
	addOption(new CommandOption("f", "force", false)); // O: If the output
	// file exists, over
	// write
	addOption(new CommandOption("c", "compress", false)); // O: Compress
	// output file
	addOption(new CommandOption("o", "out")); // M: output file
	addOption(new CommandOption("n", "nowarn", false)); // O: show nowarn
	// message
	addOption(new CommandOption("k", "keepproxysource")); // O: create or
	// use temp. folder
	// for generated source
	addOption(new CommandOption("u", "useproxyclass", false)); // O: use proxy classes
    }


    /*
     * Executes the create command. First all the commandline options are
     * processed. And then applet, library, web application modules are
     * created.
     */
    @Override
    public int execute() throws Exception {
	// Get packager
	Packager packager = Packager.getPackager();
	packager.setVerbose(this.verbose);

	for (Option option : optionsArray) {
	    // The long name is upper-cased and mapped to an OptionNames constant. valueOf throws for
	    // names outside the enum, so default is reached only by constants that have no case here.
	    switch (OptionNames.valueOf(option.getLongOpt().toUpperCase())) {
	    case XTRA:
		packager.addXtraOption(option.getValue());
		break;
	    case TYPE:
		// M: Type of the applet is specified, prepare on the next
		// steps.
		packager.setType(option.getValue());
		break;
	    case PACKAGEAID:
		packager.setPackageAID(option.getValue());
		break;
	    case EXPORTPATH:
		packager.setExportPath(option.getValue());
		break;
	    case SIGN:
		packager.setSign(true);
		break;
	    case KEYSTORE:
		packager.setKeystore(option.getValue());
		break;
	    case ALIAS:
		packager.setAlias(option.getValue());
		break;
	    case STOREPASS:
		packager.setStorepass(option.getValue());
		break;
	    case PASSKEY:
		packager.setPasskey(option.getValue());
		break;
	    case FORCE:
		packager.setForce(true);
		break;
	    case COMPRESS:
		packager.setCompress(true);
		break;
	    case OUT:
		packager.setOut(new File(option.getValue()));
		break;
	    case NOWARN:
		// Kept on the command rather than the packager; it only adds a notice after processing
		// when warnings were counted.
		nowarn = true;
		break;
	    case KEEPPROXYSOURCE:
		packager.setKeepDir(option.getValue());
		break;
	    case USEPROXYCLASS:
		packager.setUseProxyClass();
		break;
	    case VERBOSE:
		break;
            default:
		String opt = option.getOpt ();
		String longOpt = option.getLongOpt ();
		String optionText = "";
		if (opt != null) {
		    optionText+=opt;
		}
		if ((opt != null) && (longOpt != null)) {
		    optionText+=" "+"(or)"+" ";
		}
		if (longOpt != null) {
		    optionText+=longOpt;
		}
                toolsLogger.severe("Unknown option:" + optionText);
                throw new Exception("Unknown option " + optionText);
            }
        }

	// we are all set with the command line options, now we got to see if
	// any 'filesystemitems' specified in the command line.
	if (!(argumentsArray != null && argumentsArray.length == 1)) {
	    toolsLogger.severe(ErrorKey.ModuleOrLibFileOrFolderNotSpecified
			    .getMessage());
	    throw new Exception(ErrorKey.ModuleOrLibFileOrFolderNotSpecified
			    .getMessage());
	}
	
	// ERROR: first check to see if the specified argument is a folder. if
	// it is not, then throw an exception.
	if (new File(argumentsArray[0]).isFile()) {
	    throw new Exception(ErrorKey.IsNotADirectory
		    .getMessage("\"" + argumentsArray[0] + "\""));
	}

	toolsLogger.info("create.info.1");

	// ERROR: -k and -u cannot be specified at the same time
	if (packager.getKeepDir() != null && packager.isUseProxyClass()) {
		throw new Exception(ErrorKey.OptionConflict.getMessage()); 
	}

	// Validate input arguments

	// ERROR: return 1, if errors are present in the command line options.
	if (validateCommandLine(packager) != 0) {
	    return 1;
	}

	toolsLogger.info("create.info.2");

	// only one module or lib
	int typeCode = 0x0;
	if (packager.getType().equals("web")) {
	    packager.setPackageItem(new WebModule(argumentsArray[0]));
	    typeCode = 0xA;
	} else if (packager.getType()
			.equals("classic-applet")) {
	    packager.setPackageItem(new ClassicModule(argumentsArray[0]));
	    typeCode = 0xC;
	} else if (packager.getType()
			.equals("extended-applet")) {
	    packager.setPackageItem(new ExtendedModule(argumentsArray[0]));
	    typeCode = 0xB;
	} else if (packager.getType().equals("extension-lib")) {
	    packager.setPackageItem(new ExtensionLibrary(argumentsArray[0]));
	    typeCode = 0x1;
	} else if (packager.getType().equals("classic-lib")) {
	    packager.setPackageItem(new ClassicLibrary(argumentsArray[0]));
	    typeCode = 0x0;
	}

	// INITIALIZE
	packager.initialize();

	toolsLogger.info("create.info.3");

	Diagnostics diagnostics;

	// VALIDATE
	if (packager.getType().equals("classic-applet")
		|| packager.getType().equals("classic-lib")) {
	    diagnostics = new Diagnostics();
	    diagnostics.ok = true;
	} else {
	    diagnostics = new Validator().validate(argumentsArray[0],
		    typeCode, packager.getWorkDir());
	}

	boolean packagerIsOk = false;

	// When validation fails, nothing is processed and the work directory is left in place.
	if (diagnostics.isOk()) {
	    // PROCESS
	    packager.process();

	    // get diagnostics and print them..
	    packager.gatherDiagnostics(diagnostics);

	    // delete the working directory in all OK cases
	    FileUtils.deleteDir(packager.getWorkDir());
	    packagerIsOk = packager.isOk(true);

	    if (nowarn && packager.countWarnings() > 0)
		toolsLogger.info(ErrorKey.noWarnMessage.getMessage());
	}
	// print diagnostics in all cases.

	 boolean isOK = packagerIsOk && diagnostics.isOk();
	 String msg = isOK ? ErrorKey.SUCCESS.getMessage() :
	 ErrorKey.FAILED.getMessage();
	toolsLogger = JCToolsLogger.getLogger(
			 "com/sun/javacard/packager",
			 "com/sun/javacard/packager/messages");
	toolsLogger.info("create.info.4");
	 
	 diagnostics.printDiagnostics(msg,
		 "Packager/create",
		 ErrorKey.Error2.getMessage(),
		 ErrorKey.Warning2.getMessage(),
		 ErrorKey.Error1.getMessage(),
		 ErrorKey.Warning1.getMessage());
	// Returns 0 only when both validation and packaging report ok.
	return isOK?0:1;
    }

    /*
     * Command line validation. Checks to see if all the mandatory arguments
     * are specified fine and they are right values.
     */
    private int validateCommandLine(Packager packager) {
	final Vector<String> errors = new Vector<String>();
	String type = packager.getType();
	if (type == null) {
	    errors.add(ErrorKey.MissingType.getMessage());
	} else if (!ValidValues.isValidAppType(type)
		&& !ValidValues.isValidLibType(type)) {
	    errors.add(ErrorKey.InvalidModuleOrLibType.getMessage(type));
	}
	if (packager.getOut() == null) {
	    errors.add(ErrorKey.OutFileNotSpecified.getMessage());
	}
	if (packager.getPackageAID() != null) {
	    try {
		// The converted value is discarded; only whether conversion throws matters, and any
		// Throwable counts as an invalid AID.
		AIDUtils.getAsPrintableHex(packager
				.getPackageAID());
	    } catch (Throwable e) {
		errors.add(ErrorKey.InvalidPackageAID.getMessage(packager
				.getPackageAID()));
	    }
	}
	// Keystore, alias and both passwords are required only when signing was requested.
	if (packager.isSign()) {
	    if (packager.getKeystore() == null) {
		errors.add(ErrorKey.MissingKeystore.getMessage());
	    }
	    if (packager.getAlias() == null) {
		errors.add(ErrorKey.MissingAlias.getMessage());
	    }
	    if (packager.getPasskey() == null) {
		errors.add(ErrorKey.MissingPassword.getMessage());
	    }
	    if (packager.getStorepass() == null) {
		errors.add(ErrorKey.MissingStorepass.getMessage());
	    }
	}
	if (!errors.isEmpty()) {
	    for (String error : errors) {
		toolsLogger.severe("[ "
				+ ErrorKey.Error1.getMessage() + "] "
				+ error.trim());
	    }
	    return 1;
	}
	return 0;
    }

    private boolean nowarn = false;
}

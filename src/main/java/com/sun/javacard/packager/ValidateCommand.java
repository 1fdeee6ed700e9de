/*
 * Implements the "validate" subcommand. It reads the parsed options into the shared Packager and
 * local lists, checks that a known type was given, collects export files from directories and
 * explicit paths, then runs a Validator on the single positional argument. The type string becomes
 * a numeric code for the Validator, and the result is printed as diagnostics and returned as an
 * exit status of 0 or 1. Option parsing must finish before validateCommandLine runs, because the
 * type is only set on the Packager while the options are read.
 */
package com.sun.javacard.packager;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.packager.model.ValidValues;
import com.sun.javacard.util.Diagnostics;
import com.sun.javacard.validator.Validator;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import org.apache.commons.cli.Option;

public class ValidateCommand extends SubCommand {

	public ValidateCommand() {
		super("validate");
	}

	public void setup() {
		addOption(new CommandOption("t", "type"));
		addOption(new CommandOption("e", "exportpath"));
		addOption(new CommandOption("x", "exportfile"));
	}

	/**
	 * Rebuilt on each execute call, first from the export directories and then from the named
	 * export files, and passed to the Validator in that order.
	 */
	Vector<File> exportFiles;

	public int execute() throws Exception {
		Vector exportPaths = new Vector();
		Vector exportFileNames = new Vector();
		Packager p = Packager.getPackager();
		p.setVerbose(verbose);

		toolsLogger.info("validate.info.1");

		// Each option's long name, uppercased, picks the case. Any name outside the handled cases
		// stops the command with an exception that names both its short and long forms.
		for (Option option : optionsArray) {
			switch (OptionNames.valueOf(option.getLongOpt().toUpperCase())) {

			case XTRA:
				p.addXtraOption(option.getValue());
				break;
			case TYPE:
				p.setType(option.getValue());
				break;
			case EXPORTPATH:
				exportPaths.addElement(option.getValue());
				break;
			case EXPORTFILE:
				exportFileNames.addElement(option.getValue());
				break;
			// Verbose is already applied to the Packager above, so nothing more is needed here.
			case VERBOSE:
				break;
			default:
				String shortOpt = option.getOpt();
				String longOpt = option.getLongOpt();

				String optionName = "";
				if (shortOpt != null) {
					optionName += shortOpt;
				}
				if (shortOpt != null && longOpt != null) {
					optionName += " (or) ";
				}
				if (longOpt != null) {
					optionName += longOpt;
				}

				toolsLogger.severe("Unknown option:" + optionName);
				throw new Exception("Unknown option " + optionName);
			}
		}

		// Returns 1 without throwing when the type is missing or is not a known application or
		// library type; validateCommandLine logs the reasons.
		if (validateCommandLine(p) != 0) {
			return 1;
		}

		exportFiles = new Vector<File>();

		// Each export path must be an existing directory, which is then searched recursively for
		// .exp files.
		for (String exportPathStr : (Vector<String>) exportPaths) {
			File exportPath = new File(exportPathStr);
			if (!exportPath.exists()) {
				throw new Exception(ErrorKey.DoesNotExists.getMessage(exportPathStr));
			}
			if (!exportPath.isDirectory()) {
				throw new Exception(ErrorKey.IsNotADirectory.getMessage(exportPathStr));
			}

			populateExportFiles(exportFiles, exportPath);
		}

		// Named export files only need to exist; they are added even without an .exp suffix.
		for (String exportFileNameStr : (Vector<String>) exportFileNames) {
			File exportFile = new File(exportFileNameStr);
			if (!exportFile.exists()) {
				throw new Exception(ErrorKey.DoesNotExists.getMessage(exportFileNameStr));
			}
			exportFiles.addElement(exportFile);
		}

		// Exactly one positional argument is accepted: the module or library to validate.
		if (argumentsArray == null || argumentsArray.length != 1) {
			toolsLogger.severe(ErrorKey.ModuleOrLibFileOrFolderNotSpecified.getMessage());
			throw new Exception(ErrorKey.ModuleFileOrFolderNotSpecified.getMessage());
		}

		// Maps the type string to the Validator's code: web is 10, extended-applet 11,
		// classic-applet 12, extension-lib 1, and any other accepted type 0.
		int typeCode = 0;

		if (p.getType().equals("web")) {
			typeCode = 10;
		} else if (p.getType().equals("classic-applet")) {
			typeCode = 12;
		} else if (p.getType().equals("extended-applet")) {
			typeCode = 11;
		} else if (p.getType().equals("extension-lib")) {
			typeCode = 1;
		} else {
			typeCode = 0;
		}

		Validator v = new Validator();
		v.setExportFiles(exportFiles);
		Diagnostics diags = v.validate(argumentsArray[0], typeCode, null);


		diags.printDiagnostics(diags.isOk() ? ErrorKey.SUCCESS.getMessage() : ErrorKey.FAILED.getMessage(), "Packager/validate", ErrorKey.Error2.getMessage(),
				ErrorKey.Warning2.getMessage(), ErrorKey.Error1.getMessage(), ErrorKey.Warning1.getMessage());
		// The exit status follows the diagnostics: 0 only when they report no failure.
		return (diags.isOk()) ? 0 : 1;
	}

	/**
	 * Collects every command-line problem before logging, so all of them are reported at once.
	 * Returns 1 if any were found, else 0.
	 */
	private int validateCommandLine(Packager p) {
		Vector<String> errorsList = new Vector();

		String type = p.getType();
		if (type == null) {
			errorsList.add(ErrorKey.MissingType.getMessage());
		} else if (!ValidValues.isValidAppType(type) && !ValidValues.isValidLibType(type)) {
			errorsList.add(ErrorKey.InvalidModuleOrLibType.getMessage(type));
		}

		if (!errorsList.isEmpty()) {
			for (String error : errorsList) {
				toolsLogger.severe("[ " + ErrorKey.Error1.getMessage() + "] " + error.trim());
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Walks a directory tree depth-first. The filter keeps subdirectories so the recursion can
	 * descend into them, while plain files are added only when their name ends with .exp.
	 */
	private void populateExportFiles(Vector<File> exportFiles, File file) {
		if (file.isFile()) {
			if (file.getName().endsWith(".exp")) {
				exportFiles.addElement(file);
			}
			return;
		}
		File[] files = file.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory() || pathname.getName().endsWith(".exp");
			}
		});
		for (File child : files) {
			populateExportFiles(exportFiles, child);
		}
	}
}

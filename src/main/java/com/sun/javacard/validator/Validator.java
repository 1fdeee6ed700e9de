package com.sun.javacard.validator;

import com.sun.javacard.util.Diagnostics;
import com.sun.javacard.util.FileUtils;

import java.io.File;
import java.util.Vector;

/**
 * Validates a module or library, given as a folder or an archive, by its type code: 0 classic
 * library, 1 extension library, 10 web module, 11 extended applet module, 12 classic applet module.
 */
public class Validator {

	/** The folder archives are extracted into during a run. */
	private static File workDir;

	private Vector<File> exportFiles = new Vector<File>();

	public Validator() {
	}

	public static File getWorkDir() {
		return workDir;
	}

	public void setExportFiles(Vector<File> exportFiles) {
		this.exportFiles = exportFiles;
	}

	/**
	 * The export files of the platform API in $jc.home/api_export_files, then the given ones.
	 */
	private Vector<File> allExportFiles() {
		Vector<File> v = new Vector<File>();
		String jcHome = System.getProperty("jc.home");
		if (jcHome != null) {
			v.addAll(FileUtils.listAllFilesInFolder(new File(jcHome, "api_export_files"), ".exp"));
		}
		v.addAll(exportFiles);
		return v;
	}

	/**
	 * Without a work folder, a temporary one is made and deleted afterwards.
	 */
	public Diagnostics validate(String fileOrFolder, int type, File workDir) throws Exception {
		Diagnostics d = new Diagnostics();
		File tempDir = null;
		if (workDir == null) {
			tempDir = File.createTempFile("validator_temp_root", null);
			tempDir.delete();
			tempDir.mkdirs();
			workDir = tempDir;
		}
		Validator.workDir = workDir;

		FolderOrJar item = null;
		switch (type) {
		case 1:
			item = new ExtensionLibrary(fileOrFolder);
			break;
		case 10:
			item = new WebModule(fileOrFolder);
			break;
		case 11:
			item = new ExtendedModule(fileOrFolder);
			break;
		case 0:
			ClassicLibrary lib = new ClassicLibrary(fileOrFolder);
			lib.setExportFiles(allExportFiles());
			item = lib;
			break;
		case 12:
			ClassicModule module = new ClassicModule(fileOrFolder);
			module.setExportFiles(allExportFiles());
			item = module;
			break;
		default:
			d.addError("Validator", ErrorKey.InvalidModuleOrLibType.getMessage(String.valueOf(type)));
		}

		if (item != null) {
			item.initialize();
			item.process();
			item.gatherDiagnostics(d);
			d.ok = item.isOk(true);
		}
		if (tempDir != null) {
			FileUtils.deleteDir(tempDir);
		}
		return d;
	}
}

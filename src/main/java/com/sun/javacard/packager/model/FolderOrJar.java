/*
 * Base for package items given as a path that may be either a directory or a jar file. initialize
 * turns a jar into a directory by extracting it under the work directory and points folder at the
 * result, so later steps only deal with directories. It then checks that folder exists and is a
 * directory.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.util.Hashtable;

public abstract class FolderOrJar extends PackageItem {

	protected File folder;

	public FolderOrJar(String folder) {
		this.folder = new File(folder);
	}

	public void setFolder(File folder) {
		this.folder=folder;
	}
	
	public File getFolder() {
		return folder;
	}
	
	// Maps each extraction folder to the jar file it was extracted from
	public static Hashtable<String, String> folderMappingsForJarFiles = new Hashtable<String, String>();

	public void initialize() {
		if (!isOk()) {
			return;
		}
		// An existing plain file is treated as a jar; for "app.jar" the extraction folder is the
		// work directory's "app_jar".
		if (folder.exists() && folder.isFile()) {
			// Try to extract it as a jar file
			File jarFile = folder;
			folder = new File(Packager.getPackager().getWorkDir(), folder.getName().replace('.', '_'));
			folder.mkdirs();
			if (!folder.exists()) {
				addError(ErrorKey.UnableToCreateTempFolder, folder);
				return;
			}
			folder.mkdirs();
			folder.deleteOnExit();

			try {
				ZipUtils.unzip(jarFile, folder);
			} catch (Exception e) {
				addError(ErrorKey.UnableToExtractTheFile, jarFile, e.getLocalizedMessage());
				return;
			}
			// The key is the extraction folder path; the value is the absolute jar path with "!"
			// appended.
			folderMappingsForJarFiles.put(folder.toString(), jarFile.getAbsoluteFile().toString() + "!");
		}

		// Runs for both the original path and the extraction folder; a path that was never there
		// ends here with DoesNotExists.
		if (!folder.exists()) {
			addError(ErrorKey.DoesNotExists, folder);
			return;
		}
		if (!folder.isDirectory()) {
			addError(ErrorKey.IsNotADirectory, folder);
			return;
		}
	}
}

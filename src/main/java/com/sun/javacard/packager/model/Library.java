/*
 * Handles an extension library. After FolderOrJar has resolved the path to a directory, processing
 * copies that directory's contents into the work directory.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.util.FileUtils;

import java.io.File;

public class Library extends FolderOrJar {
	public Library(String folder) {
		super(folder);
	}

	public void processInternal() {
		File oDir = new File(Packager.getPackager().getWorkDir().getAbsolutePath());
		if (!oDir.equals(folder)) {
			oDir.mkdirs();
			try {
				FileUtils.copyDir(folder, oDir);
			} catch (Exception e) {
				// A copy failure is recorded as an error on this item, not thrown.
				addError(ErrorKey.UnableToWriteTheContents, e.getMessage());
			}
		}
	}

	public String getItemDisplayName() {
		return "Library[" + folder + "]";
	}
}

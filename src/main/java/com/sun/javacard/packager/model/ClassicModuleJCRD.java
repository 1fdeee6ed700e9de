/*
 * Handles the manifest of a classic module. It requires the Classic-Package-AID attribute, derives
 * the RID from that AID, and during processing rewrites the manifest in place with Sealed set to
 * true. Module.processInternal processes the JCRD before it copies the module folder, so the
 * sealed manifest is the one that reaches the work directory.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Manifest;

public class ClassicModuleJCRD extends ModuleJCRD {
	private String classicPackageAID;
	private String RID;

	public ClassicModuleJCRD(Module m, File file) {
		super(m, file);
	}

	public void initialize() {
		super.initialize();

		if (!isOk()) {
			return;
		}
		// Uses the optional lookup, so an empty value counts as missing and is reported as such.
		classicPackageAID = getAttributeValue("Classic-Package-AID");
		if (classicPackageAID == null) {
			addError(ErrorKey.MissingAttribute, "Classic-Package-AID");
		} else {
			RID = StringUtils.getRIDFromAID(classicPackageAID);
		}
	}

	public void processInternal() {
		super.processInternal();
		if (!isOk()) {
			return;
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(file);
			Manifest m = new Manifest(fis);
			// The input stream is closed before the same file is reopened for writing, and
			// reopening it truncates the file.
			fis.close();
			fis = null;

			// Manifest.write writes no main attributes without a version
			m.getMainAttributes().putIfAbsent(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
			// Any existing Sealed value is replaced; the other main attributes are written back
			// unchanged.
			m.getMainAttributes().putValue("Sealed", "true");
			fos = new FileOutputStream(file);
			m.write(fos);
			fos.close();
			fos = null;
		} catch (Exception e) {
			addError(ErrorKey.UnableToWriteTheContents, e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getAID() {
		return classicPackageAID;
	}

	String getRID() {
		return RID;
	}

}

/*
 * Handles an extended applet module. Like the classic variant, it requires and parses
 * APPLET-INF/applet.xml. After the base processing has copied the module, it overwrites the copied
 * applet.xml in the work directory with the canonical form.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;

import java.io.File;

public class ExtendedModule extends Module {
	private AppletXML appletXML = null;

	public ExtendedModule(String folder) {
		super(folder);
	}

	public void initialize() {
		super.initialize();
		if (!isOk()) {
			return;
		}
		String appletXMLDirName = "APPLET-INF";

		File appletXMLFile = new File(folder, appletXMLDirName + "/applet.xml");
		// If the file is absent, the error is recorded and appletXML stays null.
		if (appletXMLFile.exists()) {
			appletXML = new AppletXML(appletXMLFile);
			addItem(appletXML);
			appletXML.initialize();
		} else {
			String xml = appletXMLFile.getAbsolutePath();
			addError(ErrorKey.AppletXmlFileDoesNotExists, xml);
		}
		File appletInfClassesDir = new File(folder, appletXMLDirName + "/classes");
		if (!appletInfClassesDir.exists()) {
			String classesDir = null;
		}
	}

	public void processInternal() {
		super.processInternal();
		if (!isOk()) {
			return;
		}
		// Reached only after the isOk check above, and assumes that initialize created appletXML.
		appletXML.process();
		File oDir = new File(Packager.getPackager().getWorkDir().getAbsolutePath());
		try {
			File outFile = new File(oDir, "APPLET-INF/applet.xml");
			appletXML.saveCanonicalizedTo(outFile);
		} catch (Exception e) {
			addError(ErrorKey.UnexpectedException, e.toString());
		}
	}

	public AppletXML getAppletXML() {
		return appletXML;
	}
}

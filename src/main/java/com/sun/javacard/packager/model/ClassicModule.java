/*
 * Handles a classic applet module. On top of the base module checks, it requires
 * APPLET-INF/applet.xml, parses it, and during processing writes the file's canonical form into
 * the work directory.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;

import java.io.File;

public class ClassicModule extends Module {
	private AppletXML appletXML = null;

	public ClassicModule(String folder) {
		super(folder);
	}

	public void initialize() {
		super.initialize();
		if (!isOk()) {
			return;
		}
		String appletXMLDirName = "APPLET-INF";
		File appletXMLFile = new File(folder, appletXMLDirName + "/applet.xml");
		// A missing applet.xml is recorded as an error instead of being thrown, so other problems
		// can still be reported.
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
		// Relies on initialize having created appletXML.
		appletXML.process();
		// The base class has already copied the module folder into this work directory, so the
		// canonical applet.xml written here replaces the copied original.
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

/*
 * Checks a web module folder once the base module checks pass: a missing WEB-INF/web.xml is an
 * error, a WEB-INF/lib folder draws a warning, and WEB-INF/classes becomes a child item.
 */
package com.sun.javacard.validator;

import java.io.File;

/**
 * A web module: WEB-INF/web.xml and the classes in WEB-INF/classes.
 */
public class WebModule extends Module {

	public WebModule(String folder) {
		super(folder);
	}

	public void initialize() {
		super.initialize();
		if (!isOk()) {
			return;
		}
		File webXml = new File(folder, "WEB-INF/web.xml");
		if (!webXml.exists()) {
			addError(ErrorKey.WebXmlFileDoesNotExists, webXml.getName());
		}
		if (new File(folder, "WEB-INF/lib").exists()) {
			addWarning(ErrorKey.WebInfLibFolderIsIgnored, "WEB-INF/lib");
		}
		File cf = new File(folder, "WEB-INF/classes");
		if (!cf.exists()) {
			// A missing classes folder is passed to Classes as null.
			cf = null;
		}
		classes = new Classes(cf);
		addItem(classes);
		classes.initialize();
	}
}

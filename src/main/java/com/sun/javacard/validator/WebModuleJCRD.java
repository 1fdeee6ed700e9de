/*
 * Checks a web module's manifest: after the base manifest checks pass, any application type other
 * than "web" is reported as an error.
 */
package com.sun.javacard.validator;

import java.io.File;

/**
 * The manifest of a module of type web.
 */
public class WebModuleJCRD extends ModuleJCRD {

	public WebModuleJCRD(Module parent, File file) {
		super(parent, file);
	}

	public void processInternal() {
		super.processInternal();
		if (!isOk()) {
			return;
		}
		if (!applicationType.equals("web")) {
			addError(ErrorKey.InvliadAttributeApplicationTypeInJCRD,
					applicationType, "web application", "web");
		}
	}
}

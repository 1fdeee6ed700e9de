/*
 * Runs the shared manifest checks and, only when they leave no error, requires the type
 * extended-applet.
 */
package com.sun.javacard.validator;

import java.io.File;

/**
 * The manifest of a module of type extended-applet.
 */
public class ExtendedModuleJCRD extends ModuleJCRD {

	public ExtendedModuleJCRD(Module parent, File file) {
		super(parent, file);
	}

	public void processInternal() {
		super.processInternal();
		// This also keeps equals from running on a null applicationType, which already has its own
		// error recorded.
		if (!isOk()) {
			return;
		}
		if (!applicationType.equals("extended-applet")) {
			addError(ErrorKey.InvliadAttributeApplicationTypeInJCRD,
					applicationType, "extended applet", "extended-applet");
		}
	}
}

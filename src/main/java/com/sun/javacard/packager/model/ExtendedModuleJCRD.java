/*
 * A ModuleJCRD subtype that adds nothing and passes module and file up.
 */
package com.sun.javacard.packager.model;

import java.io.File;

public class ExtendedModuleJCRD extends ModuleJCRD {
	public ExtendedModuleJCRD(Module module, File file) {
		super(module, file);
	}
}

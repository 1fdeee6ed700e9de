/*
 * ModuleJCRD subtype adding no members; both constructor arguments go unchanged to ModuleJCRD.
 */
package com.sun.javacard.packager.model;

import java.io.File;

public class WebModuleJCRD extends ModuleJCRD {
	public WebModuleJCRD(Module module, File file) {
		super(module, file);
	}
}

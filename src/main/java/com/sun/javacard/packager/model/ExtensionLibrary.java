/*
 * A Library subtype that adds nothing and passes its folder to Library.
 */
package com.sun.javacard.packager.model;

public class ExtensionLibrary extends Library {
	public ExtensionLibrary(String folder) {
		super(folder);
	}
}

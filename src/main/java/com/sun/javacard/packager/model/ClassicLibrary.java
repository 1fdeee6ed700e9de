/*
 * A Library subtype that adds nothing and passes its folder to Library.
 */
package com.sun.javacard.packager.model;

public class ClassicLibrary extends Library {
	public ClassicLibrary(String folder) {
		super(folder);
	}
}

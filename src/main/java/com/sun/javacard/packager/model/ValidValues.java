package com.sun.javacard.packager.model;

/**
 * The module and library types accepted by the -t option.
 */
public class ValidValues {

	public static boolean isValidAppType(String type) {
		return "web".equals(type) || "classic-applet".equals(type) || "extended-applet".equals(type);
	}

	public static boolean isValidLibType(String type) {
		return "classic-lib".equals(type) || "extension-lib".equals(type);
	}
}

/*
 * Module subtype adding no members; the folder goes straight to Module's constructor.
 */
package com.sun.javacard.packager.model;

public class WebModule extends Module {
	public WebModule(String folder) {
		super(folder);
	}
}

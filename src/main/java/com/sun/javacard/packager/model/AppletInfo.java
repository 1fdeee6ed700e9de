package com.sun.javacard.packager.model;

/**
 * The class name and AID of one applet in applet.xml.
 */
public class AppletInfo {
	public String className;
	public String AID;

	public AppletInfo(String className, String AID) {
		this.className = className;
		this.AID = AID;
	}
}

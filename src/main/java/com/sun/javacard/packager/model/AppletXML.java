/*
 * Loads an applet.xml file, validates it against the applet-app schema and collects each applet's
 * class name and AID. initialize must run first: it builds the parsed tree that
 * saveCanonicalizedTo writes back out, and it fills the applet list that getAppletInfo and
 * getPackageName read. Parse failures are recorded as errors on this item instead of being thrown.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.util.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AppletXML extends PackageItem {
	public static final String XSD_NAME = "applet-app_3_0.xsd";
	private String version;
	private File file;
	private XMLNode xmlNode;
	/**
	 * Filled in document order by initialize, one entry per applet element.
	 */
	Vector<AppletInfo> applets = new Vector<AppletInfo>();

	public AppletXML(File file) {
		this.file = file;
	}

	public String getItemDisplayName() {
		String parentDisplayName = "";
		if (getParent() != null) {
			parentDisplayName = getParent().getItemDisplayName() + "/";
		}
		return parentDisplayName + "applet.xml";
	}

	/**
	 * Returns a flat list that alternates AID and class name, so applet i sits at indexes 2i and
	 * 2i+1.
	 */
	public Vector<String> getAppletInfo() {
		Vector<String> ret = new Vector<String>();
		for (AppletInfo appletInfo : applets) {
			ret.add(appletInfo.AID);
			ret.add(appletInfo.className);
		}
		return ret;
	}

	/**
	 * Writes nothing when this item has errors, since xmlNode may be null after a failed parse.
	 * The text is encoded with the platform default charset.
	 */
	public void saveCanonicalizedTo(File fileName) throws Exception {
		if (!isOk()) {
			return;
		}
		String xmlStr = xmlNode.toString();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(xmlStr.getBytes());
		} catch (Exception e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void initialize() {
		xmlNode = null;
		try {
			xmlNode = new XMLNode(this, file, XSD_NAME, "http://java.sun.com/xml/ns/javacard");
		} catch (XMLNode.RootElementException e) {
			// A root element problem carries its own error key, which is looked up on ErrorKey by
			// name.
			addError(ErrorKey.valueOf(e.getKey()), e.getMessage());
			return;
		} catch (Exception e) {
			addError(ErrorKey.XMLParsingError, file, e.getMessage());
			return;
		}

		Vector<XMLNode> nodes = xmlNode.getChildNodes("applet");
		for (XMLNode node : nodes) {
			// Both child values are trimmed before they are stored.
			String className = node.getChildNode("applet-class").getTextValue().trim();
			String AID = node.getChildNode("applet-AID").getTextValue().trim();
			applets.add(new AppletInfo(className, AID));
		}
	}

	/**
	 * Uses only the first applet, so at least one must have been read. For "com.acme.Wallet" the
	 * result is "com.acme"; a class name with no dot is returned whole.
	 */
	public String getPackageName() {
		String className = applets.elementAt(0).className;
		int n = className.lastIndexOf(".");
		if (n == -1) {
			return className;
		}

		return className.substring(0, n);
	}

	public void processInternal() {
		// Nothing to do
	}
}

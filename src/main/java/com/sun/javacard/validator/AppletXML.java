/*
 * Reads applet.xml into a list of applet class and AID pairs, then checks that list against the
 * parent module. initialize must run first: it parses the file against the schema, records an
 * error and stops if parsing fails, and otherwise fills applets. getAppletInfo, getPackageName and
 * processInternal read only that list, and saveCanonicalizedTo writes the parsed tree back out.
 * processInternal casts the parent to Module, so this item must sit under a module.
 */
package com.sun.javacard.validator;

import com.sun.javacard.packager.model.AppletInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Wraps APPLET-INF/applet.xml and checks the applets it declares.
 */
public class AppletXML extends PackageItem {
	public static final String XSD_NAME = "applet-app_3_0.xsd";
	private File file;
	private XMLNode xmlNode;
	/**
	 * Filled by initialize in file order, with values trimmed; an applet lacking applet-class or
	 * applet-AID is left out.
	 */
	ArrayList<AppletInfo> applets = new ArrayList<AppletInfo>();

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
	 * Flat list with two entries per applet, AID then class, so two applets give four strings.
	 */
	public Vector<String> getAppletInfo() {
		Vector<String> ret = new Vector<String>();
		for (AppletInfo appletInfo : applets) {
			ret.add(appletInfo.AID);
			ret.add(appletInfo.className);
		}
		return ret;
	}

	public void saveCanonicalizedTo(File fileName) throws Exception {
		if (!isOk()) {
			return;
		}
		String xmlStr = xmlNode.toString();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			// getBytes uses the platform's default charset.
			fos.write(xmlStr.getBytes());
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
		} catch (com.sun.javacard.util.XMLNode.RootElementException e) {
			addError(ErrorKey.valueOf(e.getKey()), e.getMessage());
			return;
		} catch (Exception e) {
			addError(ErrorKey.XMLParsingError, file, e.getMessage());
			return;
		}

		for (XMLNode node : xmlNode.getChildNodes("applet")) {
			XMLNode classNode = node.getChildNode("applet-class");
			XMLNode aidNode = node.getChildNode("applet-AID");
			// When both children are missing, only applet-class is named in the error.
			if (classNode == null || aidNode == null) {
				addError(ErrorKey.MissingAttribute, classNode == null ? "applet-class" : "applet-AID");
				continue;
			}
			applets.add(new AppletInfo(classNode.getTextValue().trim(), aidNode.getTextValue().trim()));
		}
	}

	/**
	 * The package of the first applet class, or null when there are no applets.
	 */
	public String getPackageName() {
		if (applets.isEmpty()) {
			return null;
		}
		String className = applets.get(0).className;
		// For "pkg.sub.Hello" this gives "pkg.sub"; a class name without a dot is returned whole.
		int n = className.lastIndexOf(".");
		if (n == -1) {
			return className;
		}

		return className.substring(0, n);
	}

	/**
	 * Each applet class must be a concrete class of the module, and classes and AIDs must be
	 * unique.
	 */
	public void processInternal() {
		Module module = (Module) getParent();
		Vector<String> classNames = new Vector<String>();
		Vector<String> aids = new Vector<String>();
		for (AppletInfo applet : applets) {
			// A repeated class skips the concrete check, but is still added, so each later copy is
			// reported too; a repeated AID likewise skips format validation.
			if (classNames.contains(applet.className)) {
				addError(ErrorKey.DuplicateAppletClassInAppletXML, applet.className);
			} else if (!module.isConcreteClass(applet.className)) {
				addError(ErrorKey.AppletClassNotConcrete, applet.className);
			}
			classNames.add(applet.className);
			if (aids.contains(applet.AID)) {
				addError(ErrorKey.DuplicateAppletAIDInAppletXML, applet.AID);
			} else {
				ValidValues.isValidAID(applet.AID, "Applet AID", this);
			}
			aids.add(applet.AID);
		}
	}
}

/*
 * Loads META-INF/javacard.xml and validates it against the javacard-app schema. Processing does
 * nothing, and the parsed tree is only used to write a canonical copy. Module creates this item
 * only when the file exists, calls initialize, and later calls saveCanonicalizedTo with a path in
 * the work directory.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.util.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class JavaCardXML extends PackageItem {
	public static final String XSD_NAME = "javacard-app_3_0.xsd";
	private String version;
	private Vector<String> dynamicallyLoadedClasses = new Vector<String>();
	private Vector<String> shareableInterfaceClasses = new Vector<String>();
	private Vector<String> userRoles = new Vector<String>();
	private Vector<String> oncardClientRoles = new Vector<String>();
	private Vector<String> cardHolderAuthorizationRoles = new Vector<String>();
	private File file;
	private XMLNode xmlNode;

	public JavaCardXML(File file) {
		this.file = file;
	}

	public String getItemDisplayName() {
		String parentDisplayName = "";
		if (getParent() != null) {
			parentDisplayName = getParent().getItemDisplayName() + "/";
		}
		return parentDisplayName + "javacard.xml";
	}

	/**
	 * Unlike the applet.xml variant, there is no isOk check here. It must only be called after
	 * initialize has parsed the file, because otherwise xmlNode is null.
	 */
	public void saveCanonicalizedTo(File fileName) throws Exception {
		String xmlStr = xmlNode.toString();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			// The text is encoded with the platform default charset.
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
			// A root element failure carries its own error key, looked up on ErrorKey by name; any
			// other parse failure is reported with the file name only.
			addError(ErrorKey.valueOf(e.getKey()), e.getMessage());
			return;
		} catch (Exception e) {
			addError(ErrorKey.XMLParsingError, file.getName(), e.getMessage());
			return;
		}
	}

	public void processInternal() {
	}
}

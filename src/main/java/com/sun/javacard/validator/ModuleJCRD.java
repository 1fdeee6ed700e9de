package com.sun.javacard.validator;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Runtime descriptor read from a module's manifest main attributes. jcrdKeyList holds every main
 * attribute name found.
 */
public abstract class ModuleJCRD extends PackageItem {
	protected Vector<String> jcrdKeyList = new Vector<String>();

	protected Module module;
	protected File file;
	protected Vector<String> oncardClientRoleList = new Vector<String>();
	protected Vector<String> userRoleList = new Vector<String>();

	protected String applicationType;
	protected Attributes attributes;
	private String runtimeDescriptorVersion;

	public ModuleJCRD(Module module, File file) {
		this.module = module;
		this.file = file;
	}

	/**
	 * On a read or parse failure this records an error, sets proceed to false and leaves
	 * attributes null. Otherwise it reads the application type, the descriptor version and the
	 * two role lists.
	 */
	public void initialize() {
		Manifest m;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			m = new Manifest(fis);
			fis.close();
			fis = null;
		} catch (Exception e) {
			addError(ErrorKey.UnableToParseManifestFile);
			proceed = false;
			return;
		}

		attributes = m.getMainAttributes();
		// Names are kept as strings so later lookups can compare them as text.
		Object[] keys =  attributes.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			jcrdKeyList.add(keys[i].toString());
		}

		applicationType = getAttributeValue("Application-Type");
		if (applicationType == null) {
			addError(ErrorKey.MissingAttribute, "Application-Type");
		}
		runtimeDescriptorVersion = getAttributeValue("Runtime-Descriptor-Version");
		if (runtimeDescriptorVersion == null) {
			addError(ErrorKey.MissingAttribute, "Runtime-Descriptor-Version");
		} else if (!"3.0".equals(runtimeDescriptorVersion)) {
			addError(ErrorKey.InvalidVersion, runtimeDescriptorVersion);
		}
		addRoles(userRoleList, getAttributeValue("User-Role-List"));
		addRoles(oncardClientRoleList, getAttributeValue("On-Card-Client-Role-List"));
	}

	/**
	 * Adds the names of a comma-separated list.
	 */
	private void addRoles(Vector<String> list, String value) {
		if (value == null) {
			return;
		}
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken().trim());
		}
	}

	public String getItemDisplayName() {
		return "JCRD";
	}

	/**
	 * Optional by default, so a blank value is returned as null.
	 */
	protected String getAttributeValue(String attrName) {
		return getAttributeValue(attrName, true);
	}

	/**
	 * Values are trimmed. With optional true an all-blank value becomes null, and with optional
	 * false it stays "". An absent attribute, or an unreadable manifest, gives null.
	 */
	protected String getAttributeValue(String attrName, boolean optional) {
		String ret = null;
		if (attributes == null) {
			return null;
		}
		ret = attributes.getValue(attrName);
		if (ret != null) {
			ret = ret.trim();
			if (optional && ret.length() <= 0) {
				ret = null;
			}
		}
		return ret;
	}

	public Vector<String> getOncardClientRoleList() {
		return oncardClientRoleList;
	}

	public Vector<String> getUserRoleList() {
		return userRoleList;
	}

	public void processInternal() {
		// NOP
	}

}

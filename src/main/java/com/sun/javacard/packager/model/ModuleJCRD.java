/*
 * Reads a module's META-INF/MANIFEST.MF and gives subclasses trimmed lookups of its main
 * attributes. initialize parses the file, keeps the main attributes and records every attribute
 * name; subclasses call it first and then read their type-specific values. The protected tables
 * and role lists stay empty at this level for subclasses to fill, and processInternal does nothing
 * here.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public abstract class ModuleJCRD extends PackageItem {
	/**
	 * Holds the string form of each main attribute name, in the iteration order of the attribute
	 * set.
	 */
	protected Vector<String> jcrdKeyList = new Vector<String>();

	protected static final String MAPPED_TO_CLIENT_URI = "-Mapped-To-Client-URI";
	protected static final String MAPPED_TO_DOMAIN_NAME = "-Mapped-To-Domain-Name";
	protected static final String MAPPED_TO_AUTH_CREDENTIAL = "-Mapped-To-Auth-Credential";
	protected static final String CLIENT_CREDENTIAL_AUTH_TYPE = "-Credential-Auth-Type";
	protected static final String CLIENT_CREDENTIAL_AUTH_DURATION = "-Credential-Auth-Duration";
	protected static final String MAPPED_TO_AUTH_URI = "-Mapped-To-Auth-URI";

	/**
	 * Groups five of the suffixes above; MAPPED_TO_AUTH_URI is not included.
	 */
	protected static final String[] CLIENT_MAPPING_ATTRIBUTES_LIST = { MAPPED_TO_CLIENT_URI, MAPPED_TO_DOMAIN_NAME,
			MAPPED_TO_AUTH_CREDENTIAL, CLIENT_CREDENTIAL_AUTH_TYPE, CLIENT_CREDENTIAL_AUTH_DURATION };

	protected Module module;
	protected File file;
	protected Vector<String> oncardClientRoleList = new Vector<String>();
	protected Vector<String> userRoleList = new Vector<String>();
	protected String oncardClientsCredentialAuthType;
	protected String oncardClientsCredentialAuthDuration;

	protected Hashtable<String, Vector<String>> clientRoleMappedToClientURI = new Hashtable<String, Vector<String>>();
	protected Hashtable<String, Vector<String>> clientRoleMappedToDomainName = new Hashtable<String, Vector<String>>();
	protected Hashtable<String, Vector<String>> clientRoleMappedToAuthCredential = new Hashtable<String, Vector<String>>();
	protected Hashtable<String, String> clientRoleCredentialAuthType = new Hashtable<String, String>();
	protected Hashtable<String, String> clientRoleCredentialAuthDuration = new Hashtable<String, String>();

	protected Hashtable<String, Vector<String>> userRoleMappedToAuthURI = new Hashtable<String, Vector<String>>();

	protected String applicationType;
	protected Attributes attributes;
	private String runtimeDescriptorVersion;

	public ModuleJCRD(Module module, File file) {
		this.module = module;
		this.file = file;
	}

	public void initialize() {
		Manifest m;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			m = new Manifest(fis);
			fis.close();
			fis = null;
		} catch (Exception e) {
			// On a read or parse failure, attributes stays null and proceed is cleared, so
			// getAttributeValue must not be called after this path.
			addError(ErrorKey.UnableToParseManifestFile);
			proceed = false;
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// Only the main section is kept; the per-entry sections of the manifest are not read.
		attributes = m.getMainAttributes();
		Object[] keys =  attributes.keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			jcrdKeyList.add(keys[i].toString());
		}
	}

	public String getItemDisplayName() {
		return "JCRD";
	}

	/**
	 * The single-argument form treats blank values as absent.
	 */
	protected String getAttributeValue(String attrName) {
		return getAttributeValue(attrName, true);
	}

	/**
	 * Trims the value. When optional is true, a blank value becomes null, so "  " yields null;
	 * with optional false, the same value yields "". A missing attribute gives null either way.
	 */
	protected String getAttributeValue(String attrName, boolean optional) {
		String ret = null;
		ret = attributes.getValue(attrName);
		if (ret != null) {
			ret = ret.trim();
			if (optional && ret.length() <= 0) {
				ret = null;
			}
		}
		return ret;
	}

	public void processInternal() {
		// NOP
	}

}

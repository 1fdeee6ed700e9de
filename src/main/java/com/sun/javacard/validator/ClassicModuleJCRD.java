package com.sun.javacard.validator;

import com.sun.javacard.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.Manifest;

/**
 * A JCRD file under a classic module.
 */
public class ClassicModuleJCRD extends ModuleJCRD {

	/**
	 * The Classic-Package-AID attribute value.
	 */
	private String  classicPackageAID;
	private String RID;

	/**
	 * Constructor
	 * @param parent
	 * @param file
	 */
	public ClassicModuleJCRD(Module parent, File file) {
		super(parent, file);
	}

	/**
	 * Overrides the super class's implementation.
	 */
	public void initialize() {
		super.initialize();
		// A null value here makes the AID check below skip silently, so it is reported once now.
		classicPackageAID = getAttributeValue("Classic-Package-AID");
		if (classicPackageAID == null)
		{
			addError(ErrorKey.MissingAttribute,
					"Classic-Package-AID");
		}
	}

	/**
	 * Overrides the super class's implementation.
	 */
	public void processInternal() {
		super.processInternal();

		// The checks below are skipped when isOk() already reports a failure.
		if(!isOk()) 
			return;

		// check for Application-Type : classic applet
		if(!applicationType.equals("classic-applet")) 
			addError(ErrorKey.InvliadAttributeApplicationTypeInJCRD, 
					applicationType, "classic applet", 
					"classic-applet");
		// check for Classic-Package-AID
		if(classicPackageAID != null && 
				ValidValues.isValidAID(classicPackageAID, "Package AID", this)) {
			// RID is set only for a valid AID and otherwise stays null, as getRID promises.
			RID = StringUtils.getRIDFromAID(classicPackageAID);
		}

		// check for Web-Context-Path
		if(getAttributeValue("Web-Context-Path", true) != null)
			addError(ErrorKey.MustNotPresent, "Web-Context-Path", "Classic-Applet");
		// check for Web-Secure-Port-Number
		if(getAttributeValue("Web-Secure-Port-Number", true) != null)
			addError(ErrorKey.MustNotPresent, "Web-Secure-Port-Number", "Classic-Applet");
		// check for Web-Secure-Access-Only
		if(getAttributeValue("Web-Secure-Access-Only", true) != null)
			addError(ErrorKey.MustNotPresent, "Web-Secure-Access-Only", "Classic-Applet");
		// check for Web-Client-Auth-Required
		if(getAttributeValue("Web-Client-Auth-Required", true) != null)
			addError(ErrorKey.MustNotPresent, "Web-Client-Auth-Required", "Classic-Applet");
		// check for User-Role-List
		if(getAttributeValue("User-Role-List", true) != null)
			addError(ErrorKey.MustNotPresent, "User-Role-List", "Classic-Applet");
		// check for On-Card-Client-Role-List
		if(getAttributeValue("On-Card-Client-Role-List", true) != null)
			addError(ErrorKey.MustNotPresent, "On-Card-Client-Role-List", "Classic-Applet");
		// check for On-Card-Clients-Credential-Auth-Type
		if(getAttributeValue("On-Card-Clients-Credential-Auth-Type", true) != null)
			addError(ErrorKey.MustNotPresent, "On-Card-Clients-Credential-Auth-Type", "Classic-Applet");
		// check for On-Card-Clients-Credential-Auth-Duration
		if(getAttributeValue("On-Card-Clients-Credential-Auth-Duration", true) != null)
			addError(ErrorKey.MustNotPresent, "On-Card-Clients-Credential-Auth-Duration", "Classic-Applet");


		// check all JCRD keys
		for(String jcrdKey : jcrdKeyList) {
			// Suffix matching catches these keys whatever their prefix. The error names only the
			// suffix, and else-if gives each key at most one error.
			if(jcrdKey.endsWith("-Mapped-To-Client-URI"))
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Client-URI", "Classic-Applet");
			else if(jcrdKey.endsWith("-Mapped-To-Domain-Name"))
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Domain-Name", "Classic-Applet");
			else if(jcrdKey.endsWith("-Mapped-To-Auth-Credential"))
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Auth-Credential", "Classic-Applet");
			else if(jcrdKey.endsWith("-Credential-Auth-Type"))
				addError(ErrorKey.MustNotPresent, "-Credential-Auth-Type", "Classic-Applet");
			else if(jcrdKey.endsWith("-Credential-Auth-Duration"))
				addError(ErrorKey.MustNotPresent, "-Credential-Auth-Duration", "Classic-Applet");
			else if(jcrdKey.endsWith("-Mapped-To-Auth-URI"))
				addError(ErrorKey.MustNotPresent, "-Mapped-To-Auth-URI", "Classic-Applet");
		}

		// Set the Sealed attribute in the file, because tools expect it.
		InputStream is = null;
		// This rewrite still runs after errors found above. A failure is reported as a warning.
		OutputStream os = null;
		try{
			is = new FileInputStream(file);
			Manifest mf = new Manifest(is);
			// The input is closed before the same file is opened for output, because
			// FileOutputStream truncates it.
			is.close();
			// Manifest.write writes no main attributes without a version
			mf.getMainAttributes().putIfAbsent(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
			mf.getMainAttributes().putValue("Sealed", "true");
			os = new FileOutputStream(file);
			mf.write(os);
			os.close();
		}
		catch(Exception e) {
			addWarning(ErrorKey.UnableToWriteTheContents, e.getMessage());
		}
		finally {
			// These cover exceptions thrown before the explicit closes.
			if(is != null) try { is.close(); } catch(IOException ioe){}
			if(os != null) try { os.close(); } catch(IOException ioe){}
		}
	}

	/**
	 * Returns the AID for the applet.
	 * @return String
	 */
	public String getAID() {
		return classicPackageAID;
	}

	/**
	 * Returns the RID or null if the AID is not valid
	 */
	String getRID() { return RID; }
}

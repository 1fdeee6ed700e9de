package com.sun.javacard.validator;

import com.sun.javacard.offcardverifier.Verifier;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * This class represents a Mudule.
 *
 */
public class ClassicModule extends Module {

	private Vector<File> exportFiles; 

	/**
	 * An instance of the AppletXML which is in the APPLET-INF folder.
	 */
	private AppletXML appletXML = null;

	private static Vector<String> mandatoryCAPComponentsForModule = new Vector<String>() {{
		addElement("applet.cap");
		addElement("header.cap");
		addElement("directory.cap");
		addElement("import.cap");
		addElement("constantpool.cap");
		addElement("class.cap");
		addElement("method.cap");
		addElement("staticfield.cap");
		addElement("reflocation.cap");
		addElement("descriptor.cap");
	}} ;

	/**
	 * Constructor
	 * @param jcAppName
	 */
	public ClassicModule(String jcAppName) {
		super(jcAppName);
	}

	/**
	 * Overrides the super class's implementation.
	 */
	public void initialize() {
		super.initialize();

		// Nested items are not set up if the base module failed.
		if (!isOk()) return;

		File f;
		String appletXMLDirName = "APPLET-INF";

		f = new File(folder, appletXMLDirName+"/applet.xml");
		// If applet.xml is missing, appletXML stays null.
		if(f.exists()) {
			appletXML = new AppletXML(f);
			addItem(appletXML);
			appletXML.initialize();
		} else
			addError(ErrorKey.AppletXmlFileDoesNotExists, f.getName());

		f = new File(folder, appletXMLDirName+"/classes");
		// A missing classes folder still yields a Classes item, which then shows as "EMPTY" and
		// skips its checks.
		if (!f.exists()) f = null;
		classes = new Classes(f);
		addItem(classes);
		classes.initialize();
	}

	/**
	 * Overrides the super class's implementation.
	 */
	public void processInternal() {
		super.processInternal();

		if(!isOk())
			return;

		// There should be only one package present in the applet's or library's root
		Vector<File> classes = FileUtils.listAllFilesInFolder(folder, ".class");
		Set<String> allPackagePaths = new HashSet<String>();
		for(int i=0;i < classes.size();i++) {
			File clazz = classes.elementAt(i);
			File pckg = clazz.getParentFile(); // get the parent File Object
			if(pckg.getName().equals("proxy")) // if it is proxy then the package is one level up.
				pckg = pckg.getParentFile();
			allPackagePaths.add(pckg.getAbsolutePath());
		}

		if(allPackagePaths.size() > 1)
		{
			addError(ErrorKey.OnlyOnePackageInClassicAppOrLib);
			return;
		}

		// Verify mandatory CAP Components - all mandatory except descretionary cap components (i.e local.cap and index.cap)
		Vector<File> files = FileUtils.listAllFilesInFolder(folder, ".cap");
		// The module list requires applet.cap where the library list requires export.cap. Names
		// are lowercased before matching.
		Vector<String> missingComponents = new Vector<String>(mandatoryCAPComponentsForModule);
		for(File file : files)
			missingComponents.removeElement(file.getName().toLowerCase());
		if(missingComponents.size() != 0)
			addError(ErrorKey.missingCAPComponent);
		
		// Do verification
		try {
			// The folder is zipped to a temporary file for the verifier, and any exception is
			// reported as VerifierError.
			File applet_cap = File.createTempFile("abc",null);
			ZipUtils.zip(folder, applet_cap, false);
			FileInputStream in = new FileInputStream(applet_cap);
			try {
				Verifier.verifyCap(in, null, exportFiles);
			} finally {
				in.close();
				applet_cap.delete();
			}
		} catch(Exception ioe){
			addError(ErrorKey.VerifierError, ioe.getMessage());
		}

		// applet.xml is processed only after the package, component and verifier checks.
		appletXML.process();
	}

	public AppletXML getAppletXML() {
		return appletXML;
	}
	
	public void setExportFiles(Vector<File> exportFiles) {
		this.exportFiles = exportFiles;
	}
}

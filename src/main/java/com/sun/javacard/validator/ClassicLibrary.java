package com.sun.javacard.validator;

import com.sun.javacard.offcardverifier.Verifier;
import com.sun.javacard.util.FileUtils;
import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Manifest;

/**
 * A classic library.
 *
 */
public class ClassicLibrary extends Library {

	private Vector<File> exportFiles;

	private static Vector<String> mandatoryCAPComponentsForLibrary = new Vector<String>() {{
		addElement("export.cap");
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
	 * @param folderPath
	 */
	public ClassicLibrary(String folderPath) {
		super(folderPath);
	}

	/**
	 * This implementation checks for the Sealed attribute.
	 */
	public void processInternal() {
		// Since Sealed is mandatory for a classlib, tool check for the same
		File mfFile = new File(folder, "META-INF/MANIFEST.MF");
		// An empty manifest is used when the file is missing or unreadable, so the Sealed check
		// below reports it.
		Manifest mf = new Manifest();
		if(mfFile.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(mfFile);
				mf.read(is);
			}
			catch(Exception e) { }
			finally {
				if(is != null) {
					try { is.close(); } catch(IOException ioe) {}
				}
			}
		}
		// Needs "true" in any letter case. A missing attribute yields null and is reported.
		if(!"true".equalsIgnoreCase(mf.getMainAttributes().getValue("Sealed"))) {
			addError(ErrorKey.badValueForSealedAttribute);
		}

		super.processInternal();

		// Package, component and verifier checks are skipped once isOk() reports a failure.
		if(!isOk())
			return;

		// There Should Be Only one package present in the library
		Vector<File> classes = FileUtils.listAllFilesInFolder(folder, ".class");
		Set<String> allPackagePaths = new HashSet<String>();
		for(int i=0;i < classes.size();i++) {
			File clazz = classes.elementAt(i);
			// Classes in a "proxy" subfolder count toward their parent package, so p/A.class and
			// p/proxy/B.class give one path.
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
		// Works on a copy so the shared static list keeps all names. Names are lowercased before
		// matching, and extra components are ignored.
		Vector<String> missingComponents = new Vector<String>(mandatoryCAPComponentsForLibrary);
		for(File file : files)
			missingComponents.removeElement(file.getName().toLowerCase());
		if(missingComponents.size() != 0)
			addError(ErrorKey.missingCAPComponent);

		// Do verification
		try {
			// The whole folder is zipped to a temporary file for the verifier. Any exception is
			// reported with its message.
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
	}
	
	public void setExportFiles(Vector<File> exportFiles) {
		this.exportFiles = exportFiles;
	}
}

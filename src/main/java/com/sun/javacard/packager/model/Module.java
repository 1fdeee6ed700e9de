/*
 * Base for deployable modules. initialize resolves the folder, requires META-INF/MANIFEST.MF and
 * wraps it in the JCRD subclass that matches the module's own type, and parses
 * META-INF/javacard.xml when present. processInternal then processes those children, copies the
 * module folder into the work directory and overwrites the copied javacard.xml with its canonical
 * form. The copy must come after the JCRD step, which may rewrite the manifest in place, and
 * before the canonical write, which the copy would otherwise overwrite.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;
import com.sun.javacard.util.FileUtils;

import java.io.File;

public abstract class Module extends FolderOrJar {

	protected ModuleJCRD jcrd;
	private JavaCardXML javaCardXML;

	public Module(String folder) {
		super(folder);
	}


	public void initialize() {
		super.initialize();
		if (!isOk()) {
			return;
		}
		File mf = new File(folder, "META-INF/MANIFEST.MF");
		if (!mf.exists()) {
			// The manifest is required, while javacard.xml below is optional.
			addError(ErrorKey.JCRDDoesNotExist);
		} else {
			// The JCRD type follows the runtime class: WebModule, ExtendedModule or ClassicModule.
			if (this instanceof WebModule) {
				jcrd = new WebModuleJCRD(this, mf);
			} else if (this instanceof ExtendedModule) {
				jcrd = new ExtendedModuleJCRD(this, mf);
			} else if (this instanceof ClassicModule) {
				jcrd = new ClassicModuleJCRD(this, mf);
			}
			addItem(jcrd);
			jcrd.initialize();
		}
		File jcxml = new File(folder, "META-INF/javacard.xml");
		if (jcxml.exists()) {
			javaCardXML = new JavaCardXML(jcxml);
			addItem(javaCardXML);
			javaCardXML.initialize();
		}
	}

	public void processInternal() {
		if (!isOk()) {
			return;
		}
		jcrd.process();
		if (javaCardXML != null) {
			javaCardXML.process();
		}
		File oDir = new File(Packager.getPackager().getWorkDir().getAbsolutePath());
		if (!oDir.equals(folder)) {
			oDir.mkdirs();
			try {
				FileUtils.copyDir(folder, oDir);
			} catch (Exception e) {
				addError(ErrorKey.UnableToWriteTheContents, e.getMessage());
			}
		}
		if (javaCardXML != null) {
			try {
				File outFile = new File(oDir, "META-INF/javacard.xml");
				javaCardXML.saveCanonicalizedTo(outFile);
			} catch (Exception e) {
				addError(ErrorKey.UnexpectedException, e.toString());
			}
		}
	}

	public String getItemDisplayName() {
		return "Module[" + folder + "]";
	}

	public JavaCardXML getJavaCardXML() {
		return javaCardXML;
	}

	public ModuleJCRD getJCRD() {
		return jcrd;
	}
}

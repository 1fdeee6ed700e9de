package com.sun.javacard.validator;

import com.sun.javacard.util.FolderCrawler;
import com.sun.javacard.util.FolderCrawlerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;

/**
 * This class represents the classes folder in a Classic Module or in
 * a WebModule
 */
public final class Classes extends PackageItem
implements FolderCrawlerListener {
	/**
	 * Null when no classes folder exists; most methods then return early or report nothing.
	 */
	private File folder;

	/**
	 * An internal Vector reprsenting the class full names
	 * of all the class files in the folder.
	 */
	private Vector<String> names = new Vector<String>();

	/** Length of the classes folder name */
	private int folderNameLength;

	/** Represents a repostitory constructed from all API classes. */
	private SyntheticRepository apiFilesRepository;

	/** Represents a repostitory constructed from all class files in the
	 * modules
	 * "classes" folder and API classes.
	 */
	private SyntheticRepository allClassFilesRepository;

	private ZipFile apiJar = null;
	String jcPath;

	/**
	 * Constructor
	 * @param folder the folder that contains all the class files.
	 */
	public Classes(File folder) {
		// Stays "" unless the API jar opened, so line 81 leaves the jar off the class path when
		// jc.home is unset or the jar is unreadable.
		String jarPath = "";
		try {
			jcPath = System.getProperty("jc.home", null);
			if (jcPath == null) {
				addWarning(ErrorKey.JCHomeNotSet);
			}
			else {
				jarPath = jcPath+"/lib/api_connected.jar";
				apiJar = new ZipFile(jarPath);
				apiFilesRepository = SyntheticRepository.getInstance(new ClassPath(jarPath));
			}
		} catch(java.io.IOException ioe) {
			addWarning(ErrorKey.API_JarNotFound);
			jarPath = "";
		}

		this.folder = folder;
		if (folder != null) {
			// The trailing dot makes the length cover the separator, so fileFound can cut it off.
			// Example: "/m/classes" becomes ".m.classes." (length 11), and "/m/classes/a/B.class"
			// then reduces to "a.B".
			String fn = folder.getAbsolutePath().replace(File.separatorChar, '.');
			if (!fn.endsWith("."))
				fn += ".";
			folderNameLength = fn.length();

			// The API jar is listed ahead of the folder when it opened; otherwise only the folder
			// is searched.
			String path = jarPath.equals("") ? folder.getAbsolutePath() : (jarPath+File.pathSeparator+folder.getAbsolutePath());
			allClassFilesRepository = SyntheticRepository.getInstance(new ClassPath(path));
		}
		else {
			// With no folder, lookups fall back to API classes alone; this stays null if the API
			// jar also failed to open.
			allClassFilesRepository = apiFilesRepository;
		}
	}

	/**
	 * Overrides the super class's implementation.
	 */
	public String getItemDisplayName() {
		if (folder == null) return "EMPTY";
		String str = "";
		if (getParent() != null)
			str = getParent().getItemDisplayName();
		return str+"/classes:"+folder.getName();
	}

	/*
	 * Overrides the super class's implementation.
	 */
	public void initialize() {
		// Any early return leaves names empty, so later steps see no classes.
		if (folder == null) return;
		if (!folder.exists()) {
			addError(ErrorKey.DoesNotExists, folder);
			return;
		}
		if (!folder.isDirectory()) {
			addError(ErrorKey.IsNotADirectory, folder);
			return;
		}

		new FolderCrawler(folder, this).crawl();
	}

	/**
	 * Returns an InputStream for the given class Name.
	 */
	public InputStream getClassFileStream(String className) {
		// Jar entry names always use '/', whatever the platform separator.
		if (apiJar != null) {
			ZipEntry entry =
					apiJar.getEntry(className.replace('.','/')+".class");
			if (entry != null) {
				try {
					return apiJar.getInputStream(entry);
				} catch(java.io.IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Falls back to the folder only for names the crawl listed; returns null if the name is
		// unlisted or the file cannot be opened.
		File file = getClassFile(className);
		if (file == null) return null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		}
		catch(FileNotFoundException e) {  }
		return is;
	}

	private File getClassFile(String className) {
		if (folder == null) return null;
		if (getNames().contains(className)) {
			String fn = className.replace('.', File.separatorChar);
			return new File(folder, fn+".class");
		}
		return null;
	}

	public void processInternal() {
		if (folder == null) return;

		JavaClass theClass = null;

		// A class that fails to load is reported and skipped, and the rest are still checked.
		for (String className : names) {
			try {
				theClass = allClassFilesRepository.loadClass(className);
			} catch(Exception e) {
				addError(ErrorKey.UnableToParseTheClassFile,
						className.replace('.', File.separatorChar)+".class",
						e.getLocalizedMessage());
				continue;
			}
			if (theClass.getMajor() != 50) {
			}

			// Compares the package declared in the class file with the one implied by its path. A
			// class in the default package gives "".
			String pkgName = theClass.getPackageName();
			int lastIndex = className.lastIndexOf('.');
			String pathPkgName;
			if (lastIndex == -1) pathPkgName = "";
			else pathPkgName = className.substring(0, lastIndex);
			if (!pathPkgName.equals(pkgName)) {
				addWarning(ErrorKey.MismatchedPackageName,
						className, pkgName);
			}

			// Shareable checks run only when jc.home was set.
			if (jcPath != null) {
				if (theClass.isInterface()) {
					if (isShareable(theClass)) {
						Method[] methods = theClass.getMethods();
						for (Method method : methods) {
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true if the given interface extends the
	 * javacard.framework.Shareable iface. Returns false
	 * other wise.
	 * @param theClass
	 * @return boolean
	 */
	boolean isShareable(JavaClass theClass) {
		// Stays null if a superinterface cannot be resolved, which counts as not shareable.
		JavaClass[] ifaces = null;
		try {
			ifaces = theClass.getAllInterfaces();
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (ifaces == null) return false;
		for (JavaClass iface : ifaces) {
			if (iface.getClassName().equals("javacard.framework.Shareable"))
				return true;
		}
		return false;
	}

	/**
	 * Overrides the super class's implementation.
	 */
	public void fileFound(File file) {
		// Skips directories and non-class files, so names holds only class names relative to the
		// folder.
		if (file.isDirectory()) return;
		String fn = file.getAbsolutePath().replace(File.separatorChar, '.');
		if (!fn.endsWith(".class")) return;
		fn =fn.substring(folderNameLength);
		fn = fn.substring(0, fn.lastIndexOf(".class")).
				replace(File.separatorChar, '.');
		names.addElement(fn);
	}

	public File getFolder() {
		return folder;
	}

	public Vector<String> getNames() {
		return names;
	}

	public boolean isBelongsToModule() {
		return getParent() != null && getParent() instanceof Module;
	}

	public boolean belongsToWebModule() {
		return getParent() != null && getParent() instanceof WebModule;
	}
	public boolean belongsToClassicModule() {
		return getParent() != null && getParent() instanceof ClassicModule;
	}

	public boolean belongsToExtendedModule() {
		return getParent() != null && getParent() instanceof ExtendedModule;
	}

	/**
	 * Returns true if the given class name is available in the API, otherwise
	 * false.
	 */
	public boolean containsInAPI(String name) {
		if (apiJar == null) return false;
		return apiJar.getEntry(name.replace('.','/')+".class") != null;
	}

	/**
	 * Returns true if all parameter types and the return type of the given
	 * shareable interface method are valid, otherwise reports an error and
	 * returns false.
	 */
	public boolean areSIMethodParamsAndReturnValid(Method method) {
		// Stops at the first bad type, so each method gets at most one error; the return type is
		// checked after all arguments.
		Type[] argTypes = method.getArgumentTypes();
		for (Type argType : argTypes) {
			if (!isValidParameterOrReturnType(argType)) {
				addError(ErrorKey.invalidParameterForSIMethod,
						argType.toString(),
						method.toString());
				return false;
			}
		}
		if (!isValidParameterOrReturnType(method.getReturnType())) {
			addError(ErrorKey.invalidParameterForSIMethod,
					method.getReturnType().toString(),
					method.toString());
			return false;
		}
		return true;
	}

	public boolean isValidParameterOrReturnType(Type type) {
		// Primitives, arrays and types that cannot be resolved all pass. Of resolvable classes
		// only String passes, and interfaces must reach Shareable.
		if (type instanceof ReferenceType &&
				!(type instanceof ArrayType)) {
			JavaClass jc = getJavaClass(type.toString());
			if (jc != null) { //could be an SI method
				if (!jc.isInterface()) {
					//it is a class
					if (!type.equals(Type.STRING))
						return false;
					//else ok.
				}
				else {
					if (!isShareable(jc)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public JavaClass getJavaClass(String className) {
		// Tries the repository's cache first, then loads. Returns null if both fail.
		JavaClass theClass = allClassFilesRepository.findClass(className);
		try {
			if (theClass == null)
				theClass = allClassFilesRepository.loadClass(className);
		} catch(Exception e) {

		}
		return theClass;
	}

	/**
	 * Returns true if the given class name is available in the AAPI impl,
	 * otherwise false.
	 */
	public boolean isAPIImplClass(String name) {
		if (apiFilesRepository == null) return false;
		try {
			apiFilesRepository.loadClass(name);
		} catch(ClassNotFoundException cnfe) {
			return false;
		}
		return true;
	}

	public Vector<String> getNamesOfClassesInPackage(String pckg) {
		Vector<String> classNames = new Vector<String>();
		JavaClass theClass = null;
		for (String name : names) {
			try {
				// Unloadable classes are reported again on every call.
				theClass = allClassFilesRepository.loadClass(name);
			} catch(Exception e) {
				addError(ErrorKey.UnableToParseTheClassFile,
						name.replace('.', File.separatorChar)+".class",
						e.getLocalizedMessage());
				continue;
			}
			// Matches on the package declared in the class file, not on the folder path.
			if (pckg.equals(theClass.getPackageName())) {
				classNames.add(name);
			}
		}
		return classNames;
	}
}

package com.sun.javacard.validator;

import java.io.File;
import java.io.InputStream;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

/**
 * Base for modules given as a folder or archive. After extraction it needs META-INF/MANIFEST.MF
 * and may have META-INF/javacard.xml.
 */
public abstract class Module extends FolderOrJar{

	
	protected Classes classes;
	private JavaCardXML javaCardXML;
	protected ModuleJCRD jcrd;
	
	public Module(String folderOrJar){
		super(folderOrJar);
	}

	public void initialize(){
		super.initialize();
		if (!isOk()){
			return;
		}
		File jcrdFile = new File(folder,"META-INF/MANIFEST.MF");
		
		if (!jcrdFile.exists()){
			addError(ErrorKey.JCRDDoesNotExist);
		}else{
			if (this instanceof WebModule){
				jcrd = new WebModuleJCRD(this, jcrdFile);
			}else if (this instanceof ExtendedModule){
				jcrd = new ExtendedModuleJCRD(this, jcrdFile);
			}else if(this instanceof ClassicModule){
				jcrd = new ClassicModuleJCRD(this, jcrdFile);
			}
			
			addItem(jcrd);
			jcrd.initialize();
		}
		File javaCardXMLFile = new File(folder, "META-INF/javacard.xml");
		// javacard.xml is optional. Without it, javaCardXML stays null and is skipped during
		// processing.
		if(javaCardXMLFile.exists()){
			javaCardXML = new JavaCardXML(javaCardXMLFile);
			addItem(javaCardXML);
			javaCardXML.initialize();
		}


	}

	public void processInternal(){
		if (!isOk()){
			return;
		}
		// The manifest comes before javacard.xml, which compares its roles with the manifest's
		// lists.
		jcrd.process();
		
		if(javaCardXML!=null){
			javaCardXML.process();
		}
		classes.processInternal();
	}

	public String getItemDisplayName(){
		return "Module[" + folder.getName() + "]";
	}
	/**
	 * Checks whether a class is found in the API or among the classes of this module.
	 * Called from JavaCardXML.processInternal.
	 * @param className
	 * @return true if class is found.
	 */
	public boolean hasClass(String className){
		// API classes are checked first, so an API name counts as found even when the module lacks
		// it.
		if (classes.containsInAPI(className)){
			return true;
		}
		if (classes.getNames().contains(className)){
			return true;
		}
		return false;
	}
	
	private InputStream getClassFileStream(String className){

		return classes.getClassFileStream(className);

	}
	
	/**
	 * Throws only when no class file is found. A file that fails to parse gives false. The stream
	 * is closed in every case.
	 */
	public boolean isInterface(String className) throws Exception{

		InputStream is = getClassFileStream(className);
		if(is==null){
			throw new Exception("class does not exists");
		}
		ClassParser cp = null;
		JavaClass jc = null;
		try{
			 // "dummy" is only the file name that BCEL records for the parsed class.
			 cp = new ClassParser(is, "dummy");
			 jc = cp.parse();
			 return jc.isInterface();
		}catch(Exception e){
			return false;
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(Exception e2){
					//ignore
				}
			}
		}
	}
	
	//Takes a class name and returns if the class is public by looking
	//at its class file
	public boolean isPublic(String className) throws Exception{
		// Same contract as isInterface: a missing file throws, and an unparsable file gives false.
		InputStream is = getClassFileStream(className);
		if(is==null){
			throw new Exception("class does not exists");
		}
		ClassParser cp = null;
		JavaClass jc = null;
		try{
			 cp = new ClassParser(is, "dummy");
			 jc = cp.parse();
			 return jc.isPublic();
		}catch(Exception e){
			return false;
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(Exception e2){
					//ignore
				}
			}
		}
	}
	
	
	/**
	 * Checks if the class file is not abstract nor interface
	 * @param className name of class file to be checked
	 * @return true if class is a concrete class
	 */
	public boolean isConcreteClass(String className){
		// Unlike isInterface and isPublic, a missing class file gives false here instead of
		// throwing.
		InputStream is = getClassFileStream(className);
		if(is==null){
			return false;
		}
		ClassParser cp = null;
		JavaClass jc = null;
		try{
			 cp = new ClassParser(is, "dummy");
			 jc = cp.parse();
			 return !( jc.isAbstract() || jc.isAbstract() );

		}catch(Exception e){
			return false;
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(Exception e2){
					//ignore
				}
			}
		}
	}
	/**
	 * This method is used to return if a given class is a shareable interface.
	 * Class can be either from module or from libraries.
	 * @param className  className of the interface (must be an interface)
	 * @return true if the class implements shareable
	 */
	public boolean isShareableInterface(String className) throws Exception{

		//shareable interface extends shareable :)
		if(className.equals("javacard.framework.Shareable")){
			return true;
		}
		
		// Recursive: an interface counts when any of its superinterfaces, direct or indirect, is
		// Shareable, and a class always gives false. Only a missing file for className itself
		// throws. Failures in the recursive calls are caught and give false.
		InputStream is = getClassFileStream(className);
		if(is==null){
			throw new Exception("File for class " + className + " does not exists.");
		}
		ClassParser cp = null;
		JavaClass jc = null;
		try{
			 cp = new ClassParser(is, "dummy");
			 jc = cp.parse();
			 if(jc.isInterface()){
				 String [] interfaces = jc.getInterfaceNames();
				 for(String name : interfaces){
					 if(isShareableInterface(name)){
						 return true;
					 }
				 }
				 return false;
			 }else{
				 return false;
			 }
		}catch(Exception e){
			return false;
		}finally{
			if(is!=null){
				try{
					is.close();
				}catch(Exception e2){
					//ignore
				}
			}
		}
	}
	public JavaCardXML getJavaCardXML(){
		return javaCardXML;
	}
	
	public ModuleJCRD getJCRD(){
		return jcrd;
	}
	
	public Classes getClasses(){
		return classes;
	}
}

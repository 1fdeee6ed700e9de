/*
 * Validates an extended-applet module. Once the shared Module setup succeeds, initialize loads
 * APPLET-INF/applet.xml, reporting an error if it is absent, and scans APPLET-INF/classes.
 * processInternal runs the base checks, then processes applet.xml.
 */
package com.sun.javacard.validator;

import java.io.File;

public class ExtendedModule extends Module{
	private AppletXML appletXML = null;
	public ExtendedModule(String folder){
		super(folder);
	}
	

	public void initialize(){
		super.initialize();
		if (!isOk()){
			return;
		}
		String appletXMLDirName = "APPLET-INF";
		File appletXMLFile = new File(folder, appletXMLDirName + "/applet.xml");
		if (appletXMLFile.exists()){
			 appletXML = new AppletXML(appletXMLFile);
			 addItem(appletXML);
			 appletXML.initialize();
		}else{
			addError(ErrorKey.AppletXmlFileDoesNotExists, appletXMLFile.getName());
		}
		// An absent classes folder is passed to Classes as null rather than as a missing path.
		File cf = new File(folder, appletXMLDirName + "/classes");
		if (!cf.exists()){
			cf = null;
		}
		classes = new Classes(cf);
		addItem(classes);
		classes.initialize();
		
	}
	
	

	
	public void processInternal() {
		super.processInternal();
		if (!isOk()){
			return;
		}

		appletXML.process();
		
	}
    
	public AppletXML getAppletXML(){
		return appletXML;
	}
}

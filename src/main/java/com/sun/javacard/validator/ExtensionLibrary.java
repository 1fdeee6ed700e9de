/*
 * Extension library whose whole root folder, once the base checks pass, is scanned as its class
 * tree.
 */
package com.sun.javacard.validator;

public class ExtensionLibrary extends Library{

	public ExtensionLibrary(String item){
		super(item);

	}
	public void initialize(){
		super.initialize();
		if (!isOk()){
			return;
		}
		classes = new Classes(folder);
		addItem(classes);
		classes.initialize();
		
	}
	
	public void processInternal() {
		super.processInternal();
	}
	

	
}

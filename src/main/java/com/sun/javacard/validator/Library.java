/*
 * Base library item that processes its Classes only when a subclass has created them and displays
 * as "Library[folder name]".
 */
package com.sun.javacard.validator;

public class Library extends FolderOrJar{

	protected Classes classes;
	public Library(String item){
		super(item);

	}
	
	
	public void processInternal() {
		if(classes!=null){
			classes.processInternal();
		}
	}
	public String getItemDisplayName(){
		return "Library[" + folder.getName() + "]";
	}
	
}

/*
 * Base for items stored either as a directory or as an archive file. initialize extracts an
 * archive into a work-directory folder and records the folder-to-archive mapping. It then requires
 * the result to be an existing directory; subclasses call it first and then read folder.
 */
package com.sun.javacard.validator;

import com.sun.javacard.util.ZipUtils;

import java.io.File;
import java.util.Hashtable;

public abstract class FolderOrJar extends PackageItem{

	/**
	 * Static and shared by all instances; maps the extracted folder path to the absolute archive
	 * path plus "!", and ErrorKey.getMessage uses it to rewrite paths in messages.
	 */
	public static Hashtable<String, String> folderMappingsForJarFiles  = new Hashtable<String, String>();
	

	protected File folder;
	public FolderOrJar(String folderOrJarFile){
		folder = new File(folderOrJarFile);
	}
	
	
	public void initialize(){
		if (!isOk()){
			return;
		}
		
	
		if (folder.exists() && folder.isFile()){

	
			File fileToUnzip = folder;
			// Example: "applet.jar" extracts to "<work dir>/applet_jar", and folder points there
			// for all later reads.
			folder = new File(Validator.getWorkDir(), folder.getName().replace('.', '_'));
			
			folder.mkdirs();
			if (!folder.exists()){
				addError(ErrorKey.UnableToCreateTempFolder, folder);
				return;
			}
			folder.mkdirs();
			//add this to the list of items to be deleted on exit.
			folder.deleteOnExit();
			try {
				ZipUtils.unzip(fileToUnzip, folder);
				
			}catch(Exception e){
				addError(ErrorKey.UnableToExtractTheFile, fileToUnzip, e.getLocalizedMessage());
				return;
			}
			folderMappingsForJarFiles.put(folder.toString(), fileToUnzip.getAbsoluteFile().toString() + "!");
		}
		if (!folder.exists()){
			addError(ErrorKey.DoesNotExists, folder);
			return;
		}
		if (!folder.isDirectory()){
			addError(ErrorKey.IsNotADirectory, folder);
			return;
		}
	}
	
	public void setFolder(File folder){
		this.folder = folder;
	}
	public File getFolder(){
		return folder;
	}
	
	
}

/*
 * Runs one whole conversion: it builds a ConversionProfile, lets OptionParser fill and check it,
 * and runs Converter for the export and JCA output. It then generates the CAP file, removes
 * temporary outputs, optionally signs the CAP, logs the error and warning totals, and keeps or
 * deletes the generated proxy sources. The order matters, since generateCAP needs the Converter
 * stored by generateJCA and cleanup reads the capGenError flag set while generating the CAP.
 * Failures end the JVM with exit status 1 instead of returning to the caller.
 */
package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.cap.CapgenWrapper;
import com.sun.javacard.jcasm.cap.SIOProxyClassesGen;
import com.sun.javacard.tools.util.JCToolsLogger;
import com.sun.javacard.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ConverterHarness {
  
  private ConversionProfile conversion_profile;

  private boolean deleteJCA = false;

  private Converter _converter = null;
  
  /**
   * Set when CAP generation throws. It makes cleanup remove the export and JCA files, skips
   * signing and leads to exit status 1 once the totals are logged.
   */
  private boolean capGenError = false;

  private JCToolsLogger toolsLogger;

  private String msgFileName;

  ConverterHarness(String s) {
	  toolsLogger = JCToolsLogger.getLogger("com.sun.javacard.converter", s);
	  msgFileName = s;
  }

  /**
   * Main method.
   */

  public static void main(String[] argv) {
      ConverterHarness ch = new ConverterHarness("com.sun.javacard.converter.MessagesBundle");
      ch.convert(argv, null);
  }

  /**
   * In-JVM entry point: unlike main it uses a slash-separated bundle name and forwards the table
   * to Converter; it can still end the JVM through System.exit.
   */
  public static void startConversion(String[] argv, Hashtable<String, File> perPackageandInFiles) {
      ConverterHarness ch = new ConverterHarness("com/sun/javacard/converter/MessagesBundle");
      ch.convert(argv, perPackageandInFiles);
  }



  private void convert(String[] argv, Hashtable<String, File> perPackageandInFiles) {
    try {
      conversion_profile = new ConversionProfile();
      
      // parse arguments in argv array and populate the
      // conversion_profile
      (new OptionParser(argv, conversion_profile)).parse();
      
      // Loggers for Converter tool
      if (!Notifier.getNoBannerFlag()) {
      toolsLogger.info(ToolsVersion.getToolName(1)+ToolsVersion.getVersion(1));
      toolsLogger.info(ToolsVersion.getCopyrightBanner());
      }
      
      // Generate the export and jca files
      generateJCA(perPackageandInFiles);
      
      // Generate cap file if required by profile.
      try {
      // A CAP failure is swallowed into capGenError so cleanup below still runs; the exit happens
      // only after the totals are printed.
      generateCAP();
      } catch(Exception q) { capGenError = true; }

      // remove temporary files
      cleanup();
      // sign up the generated cap file 
      if (conversion_profile.sign && !capGenError) {
    	 // The CAP file is looked for in the directory getFullOutputPath gives, and its path goes
    	 // last to the packager's sign command with keystore, alias and passwords; a false result
    	 // exits with status 1.
    	 String capfilename = Names.getCAPFileName(conversion_profile.package_profile.package_name);
    	 File fp = new File(conversion_profile.getFullOutputPath(), capfilename);
    	 String sign_argv[] = {
    		 "sign",
    		 "-K",
    		 conversion_profile.keystore,
    		 "-A",
    		 conversion_profile.alias,
    		 "-P",
    		 conversion_profile.passkey,
    		 "-S",
    		 conversion_profile.storepass,
    		 fp.toString()
    	 };
    	 if (com.sun.javacard.packager.Main.invokePackager(sign_argv)!=true) {
    		 System.exit(1);
  	    }
      }
      
      // Convertion is ended.			
      // print out the number of warnings and errors.
      Object[] args = { 
    		  String.valueOf(Notifier.getErrorCount()+Globals.errors),
    	      String.valueOf(Notifier.getWarningCount()+Globals.warnings)
      };
      // The totals add the Notifier counts to those the jcasm Globals collected during CAP
      // generation.
      toolsLogger = JCToolsLogger.getLogger("com.sun.javacard.converter", msgFileName);
      toolsLogger.info("out.1", args);
      
      if (capGenError) {
    	  System.exit(1);
      }
      
      // Keep proxy class sources in keepdir.
      
      File outputDirectory = new File(conversion_profile.output_dir);
      boolean bothPathsEqual = conversion_profile.class_root.equals(conversion_profile.output_dir);
      if(conversion_profile.keepDir != null) {
    	  File keepDirectory = new File(conversion_profile.keepDir);
    	  keepDirectory.mkdirs();
    	  // Canonical files are compared, so "out" and "./out" name the same location.
    	  if(outputDirectory.getCanonicalFile().equals(keepDirectory.getCanonicalFile()) == true) {
    		  // Output and keep dir point to the same location, so the
    		  // proxy class source files are left in place.
    		  bothPathsEqual = true;
    	  }
    	  else {
    		  // Output and keep dir are different.
    		  // Copy java source to the keep dir.
    		  copyJavaFiles(outputDirectory, keepDirectory);
    	  }
      }
      // Runs whether or not a keep dir was given; with one equal to the output dir the proxy
      // sources stay where they were generated.
      cleanupTempFiles();
    } catch (Throwable e) {
    	// Anything not handled by the steps above, including a failed copy to the keep dir, ends
    	// here with a stack trace and exit status 1.
    	toolsLogger.severe("error.1");
    	e.printStackTrace();
    	System.exit(1);
    }
  }
  
  
  /**
   * Copies each proxy source to the same relative place under the keep dir, assuming each path
   * starts with the canonical output dir: output /w/out and source /w/out/a/proxy/P.java give
   * /k/a/proxy/P.java. Failures are rethrown as one Exception with the original message.
   */
  private void copyJavaFiles(File outputDir, File keepDir) throws Exception {
		try {
			File canonicalOutputDir = outputDir.getCanonicalFile().getAbsoluteFile();
			File canonicalKeepDir = keepDir.getCanonicalFile().getAbsoluteFile();

			// Iterate through proxy class source files and copy them to keep dir.
			String outputDirectoryPath = canonicalOutputDir.getAbsolutePath();
			File inputFileLocation = null;

			for (String pathToInputFile : SIOProxyClassesGen.sourceFilesToDelete) {
				// Copy java files to keep location
				inputFileLocation = new File(pathToInputFile).getCanonicalFile().getAbsoluteFile();
				String inputAbsolutePath = inputFileLocation.getAbsolutePath();
				String relativePath = inputAbsolutePath.substring(outputDirectoryPath.length());
				if (relativePath.startsWith(File.separator))
					relativePath = relativePath.substring(1);
				File outputFileLocation = new File(canonicalKeepDir, relativePath);
				FileUtils.copyFile(inputFileLocation, outputFileLocation);
			}
		} catch (Exception e) {
			throw new Exception("Unable to keep java files. Error: " + e.getMessage());
		}
	}

	/**
	 * Deletes each file that still exists, then removes its parent directories while they are
	 * empty, climbing until a non-empty directory or the root; e.g. deleting out/a/b/X.class when
	 * b held only that file removes b, then a if it is empty too.
	 */
	private void deleteTempFiles(Vector<String> filesToDelete) {
		for (String pathToFile : filesToDelete) {
			File f = new File(pathToFile);
			if (f.exists()) {
				f.delete();
				File parentDir = f.getParentFile();
				while ((parentDir != null) && (parentDir.listFiles().length == 0)) {
					File next = parentDir.getParentFile();
					parentDir.delete();
					parentDir = next;
				}
			}
		}
	}

	private void cleanupTempFiles() throws IOException {
		deleteTempFiles(SIOProxyClassesGen.classFilesToDelete);
		File outputDirectory = new File(conversion_profile.output_dir);
		File keepDirectory = null;
		if (conversion_profile.keepDir != null)
			keepDirectory = new File(conversion_profile.keepDir).getCanonicalFile();

		// With no keep dir keepDirectory is null, so the comparison fails and the sources are
		// deleted along with the class files; they survive only when the keep dir resolves to the
		// output dir.
		if (outputDirectory.getCanonicalFile().equals(keepDirectory) != true) {
			deleteTempFiles(SIOProxyClassesGen.sourceFilesToDelete);
		}
	}

  /**
   * Run the converter and generate the export files (.exp)
   * and the jca files (jca).
   */
  private void generateJCA(Hashtable<String, File> perPackageandInFiles) {
    try {
      Converter converter = new Converter(conversion_profile, perPackageandInFiles);
      converter.convert();  
      _converter = converter;
    } catch (ConverterException ce) {
      // A ConverterException means the problems were already reported through Notifier, so only
      // the counts are printed before exiting with status 1.
      Notifier.newLine();
      Object[] args = { String.valueOf(Notifier.getErrorCount()),
			String.valueOf(Notifier.getWarningCount())};
      toolsLogger.info("out.1", args);
      System.exit(1);
    } catch (ConverterInternalError cie){
    	toolsLogger.severe("error.1");
    	cie.printStackTrace();
    	System.exit(1);
    } catch (Exception e) {
    	toolsLogger.severe("error.1");
    	e.printStackTrace();
    	System.exit(1);
    } 
  }

  private void generateCAP() throws Exception {
    // Runs only when the CAP bit is set: output 6 (EXP|JCA) skips it, the default 7 includes it.
    if ((conversion_profile.output & ConversionProfile.OUTPUT_CAP_FILE) != 0)
      CapgenWrapper.generateCAPFile(conversion_profile, _converter);
  }

  /**
   * Deletes intermediate outputs from the package's javacard directory. A failed CAP build also
   * removes the export file and forces JCA deletion; otherwise the JCA file goes unless -out JCA
   * cleared deleteJCA, and with -debug debug.cap there goes too.
   */
  private void cleanup() {
    // Remove export file if requested to do so.
    if (capGenError) {
    	File fp = new File(conversion_profile.getFullOutputPath(),
    			Names.getExportFileName(conversion_profile.package_profile.package_name));
    	fp.delete();
    	conversion_profile.deleteJCA = true;
    }
    if (conversion_profile.deleteJCA) {
      String fname = Names.getJcaFileName(conversion_profile.package_profile.package_name);
      File fp = new File(conversion_profile.getFullOutputPath(), fname);
      fp.delete();
      if (conversion_profile.debug == true) {
    	  fname = new String("debug.cap");
    	  fp = new File(conversion_profile.getFullOutputPath(), fname);
    	  fp.delete();
      }
    }
  }
  
  private void keepOnly(File dir, String... extensions) {
	  Vector<File> files = FileUtils.listAllFilesInFolder(dir, null);
	  File fp = null;
	  for (int i=0;i<files.size();i++) {
		  fp = files.elementAt(i);
		  String fn = fp.getName().toLowerCase();
		  // check if item should be preserved
		  boolean fPreserve = false;
		  for (String ext : extensions) {
			  if (fn.endsWith(ext)) {
				  fPreserve = true;
				  break;
			  }
		  }
		  if (!fPreserve) {
			  fp.delete(); 
		  }
	  }
  }
  
  private void findAndRemoveProxyFolder(File toplevel, boolean fKeep) {
	  Vector<File> dirs = FileUtils.listAllFoldersInFolder(toplevel);
	  File dir = null;
	  for (int i=0;i<dirs.size();i++) {
		  dir = dirs.elementAt(i);
		  String dn = dir.getName();
		  if ("proxy".equals(dn)) {
			  if (fKeep) {
				  Vector<File> files = FileUtils.listAllFilesInFolder(dir, null);
				  File f = null;
				  for (int j=0;j<files.size();j++) {
					  f = files.elementAt(j);
					  String fn = f.getName();
					  if (!fn.endsWith(".java"))
						  f.delete();
				  }
			  } else
				  FileUtils.deleteDir(dir);
		  }
	  
	  
	  }
  }

}

//EOF

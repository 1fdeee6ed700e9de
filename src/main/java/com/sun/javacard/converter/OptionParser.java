/*
 * Turns the converter's arguments into a filled ConversionProfile. parse reads them straight from
 * argv, or, when the first argument is -config, tokenizes the file named by the second argument
 * and parses those tokens the same way. checkOptions then fills defaults, validates combinations
 * and lists the package's class files. Every error prints usage and ends the JVM with status 1,
 * while -version, -V and -help print their output and end with status 0.
 */
package com.sun.javacard.converter;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.converter.util.ClassFileNameFilter;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.converter.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

public class OptionParser {

  String[] argv;
  
  ConversionProfile cp;

  public static String keys[] = {
    "-classdir",
    "-i",
    "-exportpath",
    "-exportmap",
    "-applet",
    "-d",
    "-out",
    "-V",
    "-version",
    "-v",
    "-verbose",
    "-help",
    "-nowarn",
    "-mask",
    "-debug",
    "-nobanner",
    "-noverify",
    "-config"
  };

  public static String keysWithFileNameArgs[] = {
                  "-classdir",
                  "-exportpath",
                  "-d",
                "-config"
  };
  
  public static String keysWithNoArgs[] = {
	  "-exportmap",
	  "-i",
	  "-V",
      "-version",
      "-v",
      "-verbose",
      "-help",
      "-nowarn",
      "-mask",
      "-debug",
      "-nobanner",
      "-noverify"
  };
  
  public static Vector<String> keysV = new Vector<String>();
  public static Vector<String> keysWithFileNameArgsV = new Vector<String>();
  public static Vector<String> keysWithNoArgsV = new Vector<String>();
  
  public OptionParser(String[] argv, ConversionProfile cp) {
    this.argv = argv;
    this.cp = cp;

    for (String key : keys) {
    	keysV.addElement(key);
    }
    for (String key : keysWithFileNameArgs) {
    	keysWithFileNameArgsV.addElement(key);
    }
    for (String key : keysWithNoArgs) {
    	keysWithNoArgsV.addElement(key);
    }
    
  }
  
  public void parse() {
	  try {
		  // An empty argument list cannot name a package, so usage is shown at once.
		  if (argv==null || argv.length == 0) {
			  usage();
			System.exit(1);
		  }
		  		  

		  if(argv[0].equals("-config"))  {
			  parseOptionsFromFile(argv);
		  }
		  else {
			  parseOptionsFromCommandLine(argv);
		  }
	  }
	  catch(Exception e)   { 
		  usage();
		  System.exit(1);
	  }
    
    // Runs only after parsing, because the defaults it sets for class root, output, output dir and
    // export path must not override explicit options.
    checkOptions();
  }

  private Vector<String> putQuotedTogether(Vector<String> v) {
	  boolean fQuoteAreOpen = false;
	  Vector<String> r = new Vector<String>();
	  for (int i=0;i<v.size();i++) {
		  String word = new String(v.elementAt(i));
		  if (word.indexOf("\"")!=-1) {
			  if (! (word.startsWith("\"") || word.endsWith("\""))) {
				  Notifier.error("profile.14", word); 
				  System.exit(1);
			  }
			  if (!fQuoteAreOpen) {
				  fQuoteAreOpen = true;
				  r.addElement(word);
			  } else {
				  fQuoteAreOpen = false;
				  r.setElementAt(r.lastElement() + " " + word, r.indexOf(r.lastElement()));
			  }
		  } else {
			  if (fQuoteAreOpen)  {
				  r.setElementAt(r.lastElement() + " " + word, r.indexOf(r.lastElement()));
			  } else
				  r.addElement(word);
		  }
	  }
	  for (int i=0;i<r.size();i++) {
		  if (r.elementAt(i).indexOf("\"")!=-1) {
			  StringTokenizer q = new StringTokenizer(r.elementAt(i), "\"");
			  String sq = "";
			  while (q.hasMoreElements()) {
				  sq += q.nextToken();
			  }
			  r.setElementAt(sq, i);
		  }   
	  }
	  return r;
  }
  
  private void parseOptionsFromFile(String[] argv)  {
	  // Only the file name is read, so any arguments after it on the command line are ignored; a
	  // missing name fails with an index error that parse turns into usage.
	  String fileName = argv[1];
	  Vector<String> bigv = new Vector<String>();
	  try {
		  // The first pass adds up all line lengths plus one so a single buffer can hold any
		  // token, since no token can be longer than the whole file.
		  int maxLength = 1;
		  BufferedReader bf = new BufferedReader(new FileReader(fileName));
		  String temp = bf.readLine();
		  while (temp != null) {
			  maxLength += temp.length();
			  temp = bf.readLine();
		  }
		  bf.close();
		  bf = new BufferedReader(new FileReader(fileName));
		  boolean inQuotes = false;
		  char[] buffer = new char[maxLength];
		  char t;
		  int tcount = 0;
		  String line = bf.readLine();
		  while (line != null) {
			  char[] charArray = line.toCharArray();
			  for (int i=0;i<charArray.length;i++) {
				  t = charArray[i];
				  switch (t) {
				  // Quote characters are dropped and only toggle whether spaces split tokens, so
				  // the line -d "my out" yields the two tokens -d and my out.
				  case '"': 
					  inQuotes = !inQuotes; break;
				  // readLine strips line terminators, so in practice only tab and form feed reach
				  // here; they end a token outside quotes and are dropped without being stored
				  // inside quotes.
				  case '\n':
				  case '\r':
				  case '\f': 
				  case '\t':
					  if (!inQuotes && tcount > 0) {
						  bigv.addElement(new String(buffer, 0, tcount));
						  buffer = new char[maxLength];
						  tcount = 0;
					  }
					  break;
				  case ' ':
					  if (inQuotes) {
						  buffer[tcount++] = t;
					  } else {
						  if (tcount > 0) {
							  bigv.addElement(new String(buffer, 0, tcount));
							  buffer = new char[maxLength];
							  tcount = 0;
						  }
					  }
					  break;
				  default:
					  buffer[tcount++] = t;
				  }
			  }  // end for
			  line = bf.readLine();
			  // The end of each line ends the token unless a quote is still open, in which case
			  // the token continues on the next line with no separator added.
			  if (!inQuotes && tcount > 0) {
				  bigv.addElement(new String(buffer, 0, tcount));
				  buffer = new char[maxLength];
				  tcount = 0;
			  }
		  } // end while
		  bf.close();
		  // Flushes a token left open by an unclosed quote at end of file.
		  if (tcount > 0) {
			  bigv.addElement(new String(buffer, 0, tcount));
		  }
	  } catch (FileNotFoundException e) {
		  Notifier.error("converter.0", fileName);
		  usage();
		  System.exit(1);
	  } catch (IOException e) {
		  Notifier.error("converter.1", fileName);
		  usage();
		  System.exit(1);
	  }
	  // copy bigv into a String[] array
	  String[] sbigv = new String[bigv.size()];
	  bigv.copyInto(sbigv);
      parseOptionsFromCommandLine(sbigv);
  }
  
  /**
   * Options that take a value consume the following argument through ++i. Any word not starting
   * with a dash begins a package triple of name, colon-separated AID and dotted version; the name
   * a.b.c becomes a/b/c, and a later triple replaces an earlier one.
   */
  private void parseOptionsFromCommandLine(String[] argv) {
	Vector<AppletProfile> applets = new Vector<AppletProfile>();  // holds info
	// on applets
    outer_loop: for (int i=0;i<argv.length;i++)  {
    	if (argv[i].equals("-i")) {
    		cp.int_supported = true;
    	} else if (argv[i].equals("-classdir")) {
    		cp.class_root = argv[++i];
    	} else if (argv[i].equals("-exportpath")) {
    		cp.export_path = Strings.toStrings(argv[++i], File.pathSeparator);
    	} else if (argv[i].equals("-exportmap")) {
    		cp.this_exp_provided = true;
    	} else if (argv[i].equals("-applet")) {
    		AppletProfile applet = new AppletProfile();  // new applet
    		byte[] aid = null;
    		try {
    			aid = Strings.toByteArray(argv[++i], ":");
    		} catch (Exception ay) {
    			Notifier.error("profile.4", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		// An applet AID must have 5 to 16 bytes; the install class follows it and is stored
    		// with slashes, so a.b.MyApplet becomes a/b/MyApplet.
    		if (aid.length > 16 || aid.length < 5) {
    			Notifier.error("profile.1", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		applet.aid = aid;
            applet.install_class = argv[++i].replace('.', '/');
            applets.addElement(applet);
    	} else if (argv[i].equals("-out")) {
    		// -out takes one or more of JCA, CAP, EXP and NORMALIZED_CAP, stopping at the first
    		// other word, which is then read as the next option. CAP implies JCA, but only an
    		// explicit JCA keeps the JCA file. NORMALIZED_CAP replaces earlier flags, so "-out EXP
    		// NORMALIZED_CAP" gives 8|1|4 = 13 without EXP. The end of the line also ends the list.
    		while (i + 1 < argv.length) {
    			if (argv[i+1].equals("JCA")) {
    				cp.output |= ConversionProfile.OUTPUT_JCA_FILE;
    				cp.deleteJCA = false;
    				i++;
    				continue;
    			} else if (argv[i+1].equals("CAP")) {
    				cp.output |= ConversionProfile.OUTPUT_CAP_FILE;  // add output
    				cp.output |= ConversionProfile.OUTPUT_JCA_FILE;
    				i++;
    				continue;
    			} else if (argv[i+1].equals("EXP")) {
    				cp.output |= ConversionProfile.OUTPUT_EXP_FILE;  // add output
    				i++;
    				continue;
    			} else if (argv[i+1].equals("NORMALIZED_CAP")) {
					cp.output = ConversionProfile.OUTPUT_NORMALIZED_CAP;  // add output
					cp.output |= ConversionProfile.OUTPUT_CAP_FILE;
    				cp.output |= ConversionProfile.OUTPUT_JCA_FILE;
    				i++;
    				continue;
    			} else {
    				break;
    			}
    		} //end
    	} else if (argv[i].equals("-d")) {
    		cp.output_dir = argv[++i];
    	} else if (argv[i].equals("-keepproxysource")) {
    		cp.keepDir = argv[++i];
    	} else if (argv[i].equals("-verbose")) {
    		Notifier.setVerboseFlag(true);
    	} else if (argv[i].equals("-v")) {
    		Notifier.setVerboseFlag(true);
    	} else if (argv[i].equals("-noverify")) {
    		cp.noVerify = true;
    	} else if (argv[i].equals("-version")) {
    		Notifier.outPrintLn
    		(ToolsVersion.getToolName(1)+ToolsVersion.getVersion(1));
    		Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
    		System.exit(0);
    	} else if (argv[i].equals("-V")) {
    		Notifier.outPrintLn
    		(ToolsVersion.getToolName(1)+ToolsVersion.getVersion(1));
    		Notifier.outPrintLn(ToolsVersion.getCopyrightBanner());
    		System.exit(0);
    	} else if (argv[i].equals("-help")) {
    		usage();
    		System.exit(0);
    	} else if (argv[i].equals("-debug")) {
    		cp.debug = true;
    	} else if (argv[i].equals("-mask")) {
    		cp.mask = true;
    	} else if (argv[i].equals("-nowarn")) {
    		Notifier.setNoWarningFlag(true);
    	} else if (argv[i].equals("-nobanner")) {
    		Notifier.setNoBannerFlag(true);
    	} else if (argv[i].equals("-sign")) {
    		cp.sign = true;
    	} else if (argv[i].equals("-keystore")) {
    		cp.keystore = argv[++i];
    	} else if (argv[i].equals("-storepass")) {
    		cp.storepass = argv[++i];
    	} else if (argv[i].equals("-alias")) {
    		cp.alias = argv[++i];
    	} else if (argv[i].equals("-passkey")) {
    		cp.passkey = argv[++i];
    	} else if (argv[i].equals("-inputcap")) {
    		cp.inputCapName = argv[++i];
    	} else if (argv[i].equals("-useproxyclass")) {
    		cp.useProxyClass = true;
    	} else if (argv[i].equals("-usecapcomponents")) {
    		cp.useCapComponents = true;
    	} else {
    		// A dash word that matched no option above is unknown; only other words can start a
    		// package triple.
    		if (argv[i].startsWith("-")) {
    			Notifier.error("profile.0", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		cp.package_profile = new PackageProfile();
    		cp.package_profile.package_name = argv[i].replace('.', '/');
    		byte[] aid = null;
    		try {
    			aid = Strings.toByteArray(argv[++i], ":");
    		} catch (Exception e) {
    			Notifier.error("profile.4", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		if (aid.length < 5 || aid.length > 16) {
    			Notifier.error("profile.1", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		cp.package_profile.aid = aid;
    		aid = null;
    		try {
    			aid = Strings.toByteArray(argv[++i], ".");
    		} catch (Exception e) {
    			Notifier.error("profile.2", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		// The version must split on '.' into exactly two bytes, major then minor, so 1.0 is
    		// accepted and 1 or 1.0.1 is rejected.
    		if (aid.length != 2) {
    			Notifier.error("profile.2", argv[i]);
    			usage();
    			System.exit(1);
    		}
    		cp.package_profile.major_version = aid[0];
    		cp.package_profile.minor_version = aid[1];
    	}
    } // end outer_loop for 
    // Applets keep their command-line order, and the array is zero-length when no -applet was
    // given.
    cp.applets_profile = new AppletProfile[applets.size()];
    applets.copyInto(cp.applets_profile);
  }

  public static void usage() {
    // Prints the message keys allusage.0 through allusage.45 in order.
    for (int i=0;i<46;i++)
    	Notifier.out("allusage."+i);
  }
  
  private void checkOptions() {
    try {
   
      // A package triple is mandatory; without it there is nothing to convert.
      if (cp.package_profile == null) {
		usage();
		System.exit(1);
      }
    
      // if the class root directory is not specified, set it
      // to the current directory ("user.dir").
      if (cp.class_root == null) {
		// Set before enumerateClasses, which resolves the package directory against class_root.
		cp.class_root = new String(System.getProperty("user.dir"));
      }

      // enumerate all the classes for the given package
      enumerateClasses();
    
      // if not specified, generate CAP, JCA and EXP files
      // by default -- i.e. OUTPUT = CAP | JCA | EXP
      if (cp.output == 0) {
		// With no -out the default is 1|2|4 = 7, i.e. CAP, EXP and JCA.
		cp.output |= ConversionProfile.OUTPUT_CAP_FILE;
		cp.output |= ConversionProfile.OUTPUT_EXP_FILE;
		cp.output |= ConversionProfile.OUTPUT_JCA_FILE;
      }
    
      // if the output directory is not given, set it to be
      // the same directory as input-classes.
      if (cp.output_dir == null) {
		cp.output_dir = cp.class_root;
      }

      if (cp.export_path == null) {
		// Without -exportpath, export files are looked up along the JVM's own class path, split on
		// the platform path separator.
		cp.export_path = Strings.toStrings(System.getProperty("java.class.path"), File.pathSeparator);
      }

      if (cp.applets_profile == null) {
		cp.applets_profile = new AppletProfile[0];
      }

      // Option "mask" cannot be used when a cap file
      // is generated.
      if (cp.mask && (cp.output & ConversionProfile.OUTPUT_CAP_FILE) != 0) {
    	// Because the default output includes CAP, -mask only passes with an explicit -out that
    	// omits CAP, e.g. -out EXP JCA giving 2|4 = 6.
    	Notifier.error("profile.7");
    	System.exit(1);
      }
      
      // check to see if keepDir is erroneously pointing to a file name
      if(cp.keepDir != null) {
    	  // A keep dir that does not exist yet is accepted, since ConverterHarness creates it; an
    	  // existing regular file is reported and rejected through the catch below.
    	  File kf = new File(cp.keepDir);
    	  if(kf.exists() == true) {
    		  if(kf.isFile() == true) {
    			  Notifier.error("converter.14", cp.keepDir);
    			  throw new ConverterException();
    		  }
    	  }
      }
    } catch (Exception e) {
      usage();
      System.exit(1);
    }
  }

  /**
   * Lists the class files of the package directory below class_root, e.g. root classes and package
   * a/b/c give classes/a/b/c, and stores them as Files sorted by name. A missing root or package
   * directory, or a null listing, ends with usage and status 1; an empty directory gives an empty
   * array.
   */
  private void enumerateClasses() {
    // Find directory.
    String dir_name = cp.package_profile.package_name.replace('/', File.separatorChar);
    
    File main_dir = new File(cp.class_root);
    
    if (!main_dir.exists()) {
    	Notifier.error("profile.3", cp.class_root);
    	usage();
    	System.exit(1);
    }
    File class_dir = new File(main_dir, dir_name);
    
    if (!class_dir.exists()) {
      // On Windows a root ending in a backslash already has a separator, so none is added to the
      // reported path.
      if (File.separatorChar == '\\' && (cp.class_root.endsWith("\\")))
    	Notifier.error("profile.5", cp.class_root+dir_name);
      else
    	Notifier.error("profile.5", cp.class_root+File.separatorChar+dir_name);
      usage();
      System.exit(1);
    }

    // Get list of classes.
    String[] classes = class_dir.list(new ClassFileNameFilter());
    
    // File.list returns null when the path is not a directory or cannot be read.
    if (classes == null) {
		Notifier.error("profile.6");
		usage();
		System.exit(1);
      }
    Arrays.sort(classes);
    
    // recompute absolute pathnames of each class
    cp.classes = new File[classes.length];
    for (int i = 0; i < classes.length; i++) {
      cp.classes[i] = new File(class_dir, classes[i]);
    }
  }
}

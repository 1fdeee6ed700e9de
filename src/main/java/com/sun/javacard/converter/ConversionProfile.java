/*
 * Holds every setting of one conversion run as public mutable fields. OptionParser fills them, and
 * ConverterHarness reads them later, along with the tools it passes the profile to; the output
 * field is a bit set built from the OUTPUT_ constants.
 */
package com.sun.javacard.converter;

import java.io.File;

public class ConversionProfile {

  /**
   * Each constant is a distinct bit so they can be ORed into output; CAP, EXP and JCA together
   * give 1|2|4 = 7.
   */
  public static final byte OUTPUT_CAP_FILE = 1;
  public static final byte OUTPUT_EXP_FILE = 2;
  public static final byte OUTPUT_JCA_FILE = 4;
  public static final byte OUTPUT_NORMALIZED_CAP = 8;

  // option for the entire conversion
  public boolean int_supported = false;
  public boolean this_exp_provided = false;
  public boolean debug = false;
  public boolean profile = false;
  public boolean verify = false;
  public boolean mask = false;
  public boolean noVerify = false;
  public boolean packageUpgrade = false;
  public int output = 0;
  public boolean deleteJCA = true;

  // path and directory related options.
  public String[] export_path = null;
  public String class_root = null;
  public File[] classes = null;
  public String output_dir = null;
  public String keepDir = null;

  // package and applet related information
  public PackageProfile package_profile = null;
  public AppletProfile[] applets_profile = null;
  
  // set by -inputcap
  public String inputCapName = null;

  // sign-related options.
  public boolean sign = false;
  public String keystore = "";
  public String storepass = "";
  public String alias = "";
  public String passkey   = "";
  
  // option for proxy class tag or components
  public boolean useProxyClass = false;
  public boolean useCapComponents = false;

  /**
   * Needs package_profile set; e.g. package a/b/c with output_dir out gives out/a/b/c/javacard on
   * a slash-separated system.
   */
  public File getFullOutputPath() {
    String reverse_dn = new String(package_profile.package_name.replace('/', File.separatorChar) + File.separatorChar + "javacard");
    return new File(output_dir, reverse_dn);
  }

}

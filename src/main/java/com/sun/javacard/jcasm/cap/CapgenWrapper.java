/*
 * Turns a package's JCA assembly text into a CAP file and, unless disabled, runs the off-card
 * verifier on it. generateCAPFile parses the JCA file in the profile's output directory, builds a
 * CapFile from the parsed package, links it and writes the CAP. It then picks an export file and
 * hands the CAP and export files to callVerifier. Every stage runs only while the shared
 * Globals.errors counter is zero, so errors counted before this call also stop generation. A
 * nonzero count at the end deletes the CAP file and throws CapGenWrapperException.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.ParseException;
import com.sun.javacard.jcasm.Parser;
import com.sun.javacard.offcardverifier.Verifier;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

public class CapgenWrapper {

  /**
   * Generates the CAP file from the JCA file in the output directory and,
   * unless disabled, runs the off-card verifier on it.
   *
   * @param profile conversion profile
   * @param converter converter providing the export files
   * @throws Exception if generation or verification fails
   */
  public static void generateCAPFile(ConversionProfile profile, Converter converter) throws Exception {
    JCPackage pkg = null;
    Globals.mode = 1;
    String jca_file_name = Names.getJcaFileName(profile.package_profile.package_name);
    File jca_file = new File(profile.getFullOutputPath(), jca_file_name);
    String cap_file_name = Names.getCAPFileName(profile.package_profile.package_name);
    File cap_file = new File(profile.getFullOutputPath(), cap_file_name);
    boolean error_invoking_verifier = false;
    try {
      BufferedInputStream stream = new BufferedInputStream(new FileInputStream(jca_file));
      // The instance is discarded because parsing goes through the static
      // Parser.PackageDeclaration below, so this construction has to come first.
      new Parser(stream);
      Parser.inputSpec = jca_file.getAbsolutePath();

    } catch (FileNotFoundException e) {
      Msg.error("main.16", new Object[]{jca_file.getName()});
      // A missing JCA file aborts at once, without touching Globals.errors or any CAP file.
      throw new CapGenWrapperException();
    }
    try {
      pkg = Parser.PackageDeclaration();
    } catch (ParseException e) {
      // A parse error is printed and counted rather than thrown, so the later stages are skipped
      // and the cleanup at the end reports it.
      System.err.println(e);
      Globals.errors++;
    }
    CapFile cap = null;
    if (Globals.errors == 0) {
      cap = new CapFile(pkg);
    }
    if (Globals.errors == 0) {
      CapLinker.link(pkg);
    }
    // With normalized CAP output, the package's export file is found through the export file
    // manager. Otherwise, only an export file already present in the output directory is used.
    boolean extract_flag = (profile.output & ConversionProfile.OUTPUT_NORMALIZED_CAP) != 0;
    if (Globals.errors == 0) {
      try {
        cap.gen(cap_file, profile, converter);
        if (!profile.noVerify) {
          if (profile.this_exp_provided) {
            ExportFileManager em = converter.getExportFileManager();
            em.load(profile.package_profile.package_name);
          }
          if (extract_flag) {
            ExportFileManager em = converter.getExportFileManager();
            File efile = em.loadExpFile(profile.package_profile.package_name);
            // A path that does not exist is dropped, so the verifier then runs with the manager's
            // standard export files alone.
            if (efile != null && !efile.exists()) {
              efile = null;
            }
            if (Globals.errors == 0) {
              callVerifier(converter, cap_file, pkg.getName(), efile);
            }

          } else {
            File efile = new File(profile.getFullOutputPath(), Names.getExportFileName(profile.package_profile.package_name));

            if (efile.exists()) {
              if (Globals.errors == 0) {
                callVerifier(converter, cap_file, pkg.getName(), efile);
              }
            }
          }
        } else {
          Notifier.progress("converter.11");
        }

      } catch (Exception e) {
        // Any failure in generation or verification is counted. When a translator matches the
        // exception, it supplies the printed message.
        Globals.errors++;
        ErrorTranslator tr = ErrorTranslator.getTranslator(e,
          cap.getCapGen(), converter.getExportFileManager(), converter);
        if (tr != null) {
          System.err.println(tr);
        } else {
          // Verifier errors are recognised by their class name inside the exception text. The
          // prefix is replaced by the localized ver.err message, and the flag makes the summary
          // below print error.3 instead of error.4.
          int ind = e.toString().indexOf("com.sun.javacard.offcardverifier.VerifierError:");
          String s = null;
          if (ind != -1) {
            s = Msg.getMessage("ver.err") + e.toString().substring(ind + "com.sun.javacard.offcardverifier.VerifierError:".length());
            error_invoking_verifier = true;
          } else {
            s = e.toString();
          }
          System.err.println(s);
        }


      }
    }
    if (Globals.errors != 0) {
      cap_file.delete();
      Notifier.newLine();
      // exit conversion process
      if (error_invoking_verifier && !profile.noVerify) {
        Notifier.out("error.3");
      } else {
        Notifier.out("error.4");
      }
      throw new CapGenWrapperException();
    }

  }

  /**
   * Verifies the CAP file against the export files the manager lists after loading java/lang, plus
   * the package's own export file when one is given. With no converter it only warns. The finally
   * block closes the CAP stream whether verification succeeds or throws.
   */
  private static void callVerifier(Converter converter, File cap_file,
    String pkgname, File exp_file)
    throws Exception {
    if (converter != null) {
      ExportFileManager emanager = converter.getExportFileManager();
      emanager.getExportFile("java/lang");
      Vector inputs = emanager.getJavaExportFiles();
      if (exp_file != null) {
        inputs.addElement(exp_file);
      }
      FileInputStream fis = new FileInputStream(cap_file);
      try {
        Verifier.verifyCap(fis, pkgname, inputs);
      } catch (Exception e) {
        throw e;
      } finally {
        fis.close();
      }
    } else {
      Notifier.warning("converter.10");

    }
  }
}

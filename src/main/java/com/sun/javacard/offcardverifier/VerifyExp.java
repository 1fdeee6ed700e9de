/*
 * Command-line checker for a single export file: it reads leading dash options, requires exactly
 * one remaining argument ending in .exp, reads the file with ExportFile.readFromFile and runs
 * verify on it. A VerifierError prints a severe message and exits with status 2, and success
 * prints the warning count. Usage errors and -version also exit with status 2.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;

/**The verifier starts execution in main method
 *
 * Usage: verify [options] filename.exp
 *    options: -verbose    output messages about verification progress
 *             -nowarn     do not output warning messages
 */
class VerifyExp {

    /**
     * Starts at 1 and each -verbose adds 1; the file name line is printed when it is at least 1.
     */
    static int    verbose = 1;
    static boolean printTrace = false;

    public static void main(String[] argv) {
        boolean isBannerShown = true;
        int argvIndex = 0;
        while (argvIndex < argv.length
               && argv[argvIndex].length() > 0
               && argv[argvIndex].charAt(0) == '-')
        {
            String option = argv[argvIndex];
            if (option.equals("-verbose")) {
                verbose++;
            }
            else if (option.equals("-nobanner"))
            {
                isBannerShown = false;
            }
            else if (option.equals("-nowarn"))
            {
                VerifierError.noWarn = true;
            }
            else if (option.equals("-help"))
            {
                printUsageAndExit();
            }
            else if (option.equals("-version"))
            {
                Messages.println("MainExp.3", ToolsVersion.getVersion(2));
                Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
                System.exit(2);
            }
            else
            {
                printUsageAndExit();
            }
            argvIndex += 1;
        }
        // handle no file name or more then one file name scenario
        if (argvIndex + 1 != argv.length)
        {
            printUsageAndExit();
        }
        if (verbose >= 1 && isBannerShown)
        {
            Messages.println("MainExp.3", ToolsVersion.getVersion(2));
        }
        Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
        
        String fileName = argv[argvIndex]; // save original fileName
        // Only the .exp suffix is checked here; whether the file exists is left to readFromFile.
        if (! fileName.endsWith(".exp"))
        {
            printUsageAndExit();
        }
        File file = new File(fileName);

        if (verbose >= 1) {
            Messages.println("MainExp.4", fileName);
        }
        
        try
        {
            // Reading and verifying happen inside one try, so a VerifierError from either step
            // ends with status 2; other exceptions are not caught.
            ExportFile expFile = ExportFile.readFromFile(file);
            expFile.verify();
        }
        catch (VerifierError e)
        {
            Messages.printSevere("MainExp.2", Messages.numWarning, e.getMessage() , Messages.format("MainExp.6"));
            System.exit(2);
        }
        // Reached only on success, so the process then ends with status 0.
        Messages.println("MainExp.5", Messages.numWarning);
    }

    /**
        Print the usage of verifier
     */
    private static void printUsageAndExit() {
        // Messages output is pointed at System.err before the usage text is printed.
        Messages.printTo(System.err);
        Messages.println("MainExp.1");
        System.exit(2);
    }
}

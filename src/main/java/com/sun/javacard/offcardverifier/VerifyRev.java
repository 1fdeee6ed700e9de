/*
 * Command-line tool that compares two export files with CompareVersion.compare, the first argument
 * as the new version and the second as the old. After the dash options exactly two arguments must
 * remain, and they must be different strings, both end in .exp, and have the same base file name,
 * so they come from different directories. A VerifierError prints a severe message and exits with
 * status 2; success prints the warning count.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.CompareVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;

/**The verifier starts execution in main method
 *
 * Usage: verify [options] filename.exp filename.exp
 *    options: -verbose    output messages about verification progress
 *             -nowarn     do not output warning messages
 */
class VerifyRev {

    /**
     * Starts at 1 and each -verbose adds 1; the pair of file names is printed when it is at least
     * 1.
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
                Messages.println("MainRev.3", ToolsVersion.getVersion(2));
                Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
                System.exit(2);
            }
            else
            {
                printUsageAndExit();
            }
            argvIndex += 1;
        }
        // handle no enough file name
        if (argvIndex + 2 != argv.length)
        {
            printUsageAndExit();
        }
        if (verbose >= 1 && isBannerShown)
        {
            Messages.println("MainRev.3", ToolsVersion.getVersion(2));
        }
        Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());

        // process EXP files
        String fileName1 = argv[argvIndex]; // save original fileName
        String fileName2 = argv[argvIndex + 1]; // save original fileName
        // Only the argument strings are compared, so two different spellings of one path pass this
        // check.
        if (fileName1.equals(fileName2))
        {
            printUsageAndExit();
        }
        if (! fileName1.endsWith(".exp") || ! fileName2.endsWith(".exp"))
        {
            printUsageAndExit();
        }
        File file1 = new File(fileName1);
        File file2 = new File(fileName2);
        // Base names must match, e.g. new/pkg.exp against old/pkg.exp; x.exp against y.exp prints
        // usage.
        if (!file1.getName().equals(file2.getName()))
        {
            printUsageAndExit();
        }

        if (verbose >= 1) {
            Messages.println("MainRev.4", fileName1, fileName2);
        }
        
        try
        {
            ExportFile newFile, oldFile;
            // Argument order sets the roles: the first file is passed as the new version and the
            // second as the old.
            newFile = ExportFile.readFromFile(file1);
            oldFile = ExportFile.readFromFile(file2);
            CompareVersion.compare(newFile,oldFile);
        }
        catch (VerifierError e)
        {
            // A failure in reading or comparing ends with status 2; exceptions other than
            // VerifierError are not caught.
            Messages.printSevere("MainRev.2", Messages.numWarning, e.getMessage() , Messages.format("MainRev.7"));
            System.exit(2);
        }
        Messages.println("MainRev.5", Messages.numWarning);
    }

    /**
        Print the usage of MainRev
    */
    private static void printUsageAndExit() {
        // Usage goes wherever Messages currently prints, since no printTo call comes before it.
        Messages.println("MainRev.1");
        System.exit(2);
    }
    
}

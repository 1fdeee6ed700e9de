/*
 * Command-line driver that checks CAP files, loading export files along the way, plus verifyCap,
 * which does the same for a single stream. main can replace argv with tokens read from a file,
 * consumes leading dash options into static state (verbose, packageName, VerifierError.noWarn),
 * then handles the remaining files in command-line order. Files ending in .exp are read into
 * ImportComponent; any other file is read by Cap.readComponents and checked by consistencyChecks.
 * A VerifierError, a usage error or -version ends the run with exit status 2.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**The verifier starts execution in main method
 *
 * Usage: verify [options] filename.cap [filename.cap ...]
 *    options: -verbose    output messages about verification progress
 *             -nowarn     do not output warning messages
 *             -help       print this help
 *
 */
public class Verifier{

    /**
     * Starts at 1 and each -verbose adds 1; progress lines are printed when it is at least 1.
     */
    static int    verbose = 1;

    /**
     * Set from the -package option or from the verifyCap argument.
     */
    static String packageName = null;

    static boolean printTrace = false;

    public static void main(String[] argv) {
        boolean isBannerShown = true;

        List myArrayAsList = Arrays.asList(argv);
        // The options file is accepted only as the sole option with exactly one argument after it;
        // its tokens then replace argv entirely, and any other placement of -C prints usage.
        if(myArrayAsList.contains("-C") || myArrayAsList.contains("--commandoptionsfile"))
        {
            if(argv.length == 2 && (argv[0].equals("-C") || argv[0].equals("--commandoptionsfile"))){
                try{
                    File cliOptionsFile = new File(argv[1]);
                    FileInputStream in = new FileInputStream(
                            cliOptionsFile.getCanonicalPath());
                    argv = getArgsFromFile(in);
                }
                catch(Exception e){
                    System.err.println(e);
                    System.exit(1);
                }
            }
            else {
                printUsageAndExit();
            }
        }
        // Options are read only from the front; the first argument that is empty or does not start
        // with '-' ends option parsing.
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
                Messages.println("Main.3", ToolsVersion.getVersion(2));
                Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
                System.exit(2);
            }
            else if (option.equals("-package")
                && argvIndex + 1 < argv.length)
            {
                // -package needs a following argument; when it is last on the line, the final else
                // prints usage instead.
                argvIndex += 1;
                packageName = argv[argvIndex];
            }
            else
            {
                printUsageAndExit();
            }
            argvIndex += 1;
        }
        // handle no file name exception
        if (argvIndex == argv.length)
        {
            printUsageAndExit();
        }
        
        if (isBannerShown) {
            Messages.println("Main.3", ToolsVersion.getVersion(2));
            Messages.exactPrintLn(ToolsVersion.getCopyrightBanner());
        }

        // process CAP or EXP files
        boolean capProcessed = false;
        while (argvIndex < argv.length)
        {
            try
            {
                String fileName = argv[argvIndex]; // save original fileName
                File file = new File(fileName);
                // Files are handled in command-line order, so an export file is loaded only by the
                // time the files after it are read.
                if (fileName.endsWith(".exp"))
                {
                    ImportComponent.readExportFile(file);
                }
                else
                {
                    if (verbose >= 1) {
                        Messages.println("Main.4", fileName);
                    }
                        
                    // The warning count is reset for each CAP file, so Main.5 reports only that
                    // file's warnings.
                    Messages.numWarning = 0;
                    Cap.readComponents(file);
                    // process all the components
                    consistencyChecks();
                    if (verbose >= 1) {
                        Messages.println("Main.5", Messages.numWarning);
                    }
                    capProcessed = true;
                }
                argvIndex += 1;
            }
            catch (VerifierError e)
            {
                // The first VerifierError stops the whole run, and files after it are not
                // processed.
                Messages.printSevere("Main.2", Messages.numWarning, e.getMessage() , Messages.format("Main.6"));
                System.exit(2);
            }
        }

        // A run that named only export files ends with usage and exit status 2 while verbose is at
        // least 1.
        if (!capProcessed && verbose >= 1) 
        {
            printUsageAndExit();
        }
    }

    /**
        Print the usage of verifier
    */
    private static void printUsageAndExit() {
        // Messages output is pointed at System.err before the usage text is printed.
        Messages.printTo(System.err);
        Messages.println("Main.1");
        System.exit(2);
    }
    
    /**
        Perform verifications after all the components are read.
    */
    private static void consistencyChecks() {
        // The header is verified first, because its minor version decides how the buffered debug
        // component is handled.
        Cap.Header.verify();
        if (Cap.debugComponentDataBuffer != null){
            // minor version must be checked before inserting debug component
            if(Cap.Header.minorVersion() == 2){
                // decode the Debug component info for minor version 2 only
                Cap.Debug = new DebugComponent(Cap.debugComponentDataBuffer);
            }
            else
            {
                Cap.addCustomComponent(Cap.debugComponentDataBuffer ,
                Cap.debugComponentTag);
            }
        }

        // The directory, descriptor and import components are checked, then the import, class
        // reference and interpreter state is initialized before the constant pool, class and
        // method components are verified.
        Cap.Directory.verify();
        Cap.Descriptor.verify();
        Cap.Import.verify();
        if (Cap.Export != null)
        {
            Cap.Export.findExportFile();
        }
        Cap.Import.initialize();
        Classref.initialize();
        AbstrInterp.initialize();
        Cap.ConstantPool.verify();
        Cap.Class.verify();
        Cap.Method.verify();
        Cap.StaticField.verify();
        Cap.ReferenceLocation.verify();
        if (Cap.Applet != null)
            Cap.Applet.verify();
        if (Cap.Export != null)
            Cap.Export.verify();
        // checkIntFlag runs after all components are checked, since signature parsing such as
        // TypeMethod.parseCap records int use through Cap.Header.useInts.
        Cap.Import.checkUnreferencedPackages();
        Cap.Header.checkIntFlag();
        // The debug component is verified only when it was decoded, which happens for minor
        // version 2.
        if(Cap.Debug != null && Cap.capMinorVersion == 2)
            Cap.Debug.verify();        
        
    }
    
    /**
     * To verify cap file when called not from command line
     */
    public static void verifyCap(FileInputStream cap, String packageName, Vector<File> expFileLocation) throws Exception
    {
        // Clears the export file list before loading the given export files in vector order, then
        // reads and checks the CAP stream. Failures reach the caller as VerifierError, and
        // Messages.numWarning is not reset here.
        Verifier.packageName = packageName;
        ImportComponent.resetExportFileList();
        for(int i = 0; i < expFileLocation.size(); i++){
            ImportComponent.readExportFile(expFileLocation.elementAt(i));
        }
        Cap.readComponents(cap);
        // process all the components
        consistencyChecks();
    }

    /**
     * Reads the whole stream and splits it on whitespace with no quoting, so "-verbose\nfoo.cap"
     * gives ["-verbose", "foo.cap"] and a path that contains spaces becomes several tokens. An
     * IOException ends the process with status 1.
     */
    private static String[] getArgsFromFile(FileInputStream in){
        BufferedReader br = new BufferedReader(
                new InputStreamReader(in));
        String line;
        StringBuilder sb = new StringBuilder();
        StringTokenizer stringTokenizer = null;
        try{
            while((line = br.readLine() ) != null){
                sb.append(line+"\n");
            }
            br.close();
        }
        catch(IOException e){
            System.err.println(e);
            System.exit(1);
        }
        ArrayList<String> resultList = new ArrayList<String>();
        stringTokenizer = new StringTokenizer(sb.toString());
        while(stringTokenizer.hasMoreTokens()){
            resultList.add(stringTokenizer.nextToken());
        }
        return resultList.toArray(new String[resultList.size()]);
    }
}

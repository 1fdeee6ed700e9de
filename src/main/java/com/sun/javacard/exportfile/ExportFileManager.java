/*
 * Finds, verifies, parses and caches EXP export files by package name, and answers class, method
 * and field lookups against them. load first tries an explicit package-to-file table given at
 * construction, then each non-JAR directory of the profile's export path. buildExportFile verifies
 * the file unless noVerify is set, parses and resolves it, records it, and checks its format
 * version. getExportFile(String) looks in the loaded files before calling load, while the AID and
 * IfAvailable lookups never load anything. Failures are reported through Notifier and raised as
 * ConverterException.
 */
package com.sun.javacard.exportfile;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Manager for EXP files
 */
public class ExportFileManager {
    /**
     * Shared message bundle; checkBinaryCompatibility reads the "major" and "minor" labels from
     * it.
     */
    protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    /**
     * Search locations, tried in order by load, which skips entries ending in ".jar"; taken from
     * the conversion profile at construction.
     */
    private String[] export_path;

    /**
     * EXP files that have already been built representations
     */
    private Vector<EfExportFile> export_files;
    
    /**
     * Set of EXP files found in export_path
     */
    private Vector<File> exportFiles;
    /**
     * Kept so buildExportFile can consult its noVerify flag before parsing.
     */
    private ConversionProfile conversionProfile;

    /**
     * Maps a slash-separated package name to an explicitly given export file, consulted before
     * export_path; a null argument is replaced by an empty table, so it is never null afterwards.
     */
    private Hashtable<String, File> exportFilesHS;

    public ExportFileManager(ConversionProfile cp, Hashtable<String, File> exportFileHS) {
        export_path = cp.export_path;
        // export_files and exportFiles are appended together in buildExportFile, so the entry at
        // index i in each belongs to the same export file.
        export_files = new Vector<EfExportFile>( 20 );
        exportFiles = new Vector<File> ( 20 );
        this.conversionProfile = cp;
        this.exportFilesHS = exportFileHS == null ? new Hashtable<String, File>(): exportFileHS;
    }

    
    /**
     * Get the set of export files determined to be used for resolution of imports
     */
    public Vector<File> getJavaExportFiles() {
        // Returns the live vector, not a copy, so callers also see files loaded later.
        return exportFiles;
    }
    
    
    /**
     * Perform verification on an export file
     */
    private void verifyExportFile(File f) throws Exception {
        // Verification reads the file on its own, separately from the parse that follows in
        // buildExportFile.
        try {
            ExportFile ef = ExportFile.readFromFile(f);
            ef.verify();
        } catch (java.lang.NoClassDefFoundError ncdfe) {
            Notifier.error("converter.7");
            throw new ConverterException();	
        } catch (Exception e) {
            String message = e.getMessage();
            // Any other verification failure is reported with its message and rethrown as a new
            // ConverterException without the original cause.
            Notifier.error("converter.8", new Object[] { message });
            throw new ConverterException();
        }
    }

    // look for a file from this set
    public File loadExpFile(String packageName) {
        // Returns only an explicitly supplied file for the package, or null; it neither searches
        // export_path nor parses.
        return this.exportFilesHS.get(packageName);
    }

    /**
     * Get all EXP files that have been loaded
     */
    public EfExportFile[] getExportFiles() {
        // Copies into a new array in load order, so files loaded later do not change the returned
        // array.
        EfExportFile ret[] = new EfExportFile[export_files.size()];
        export_files.copyInto( ret );
        return ret;
    }
    

    /**
     * Read in and resolve a build EfExportFile given a specific File
     * which is known to be an EXP file
     */
    private EfExportFile buildExportFile(File f, String packageName) throws Exception   {
        
        // A missing path or a directory yields null so that load can try the next location; only
        // existing regular files are verified and parsed.
        if ( f.isFile() ) {
            EfExportFile exportFile = new EfExportFile();
            
            try {
                DataInputStream dis;
                
                Notifier.progress("progress.1", f.getCanonicalPath());

                // Verification runs before the stream is opened, so a file that fails it is never
                // parsed or recorded.
                if (conversionProfile == null || !conversionProfile.noVerify) {
                    verifyExportFile(f);    // throws exception
                }

                dis = new DataInputStream( new BufferedInputStream(new FileInputStream(f)) );
                // parse and resolve must both succeed before the file is recorded; finally closes
                // the stream whether or not they throw.
                try {
                    exportFile.parse( dis );
                    exportFile.resolve();

                    export_files.addElement( exportFile );
                    exportFiles.addElement (f);
                } finally {
                    dis.close();
                }
                
                // Runs after the stream is closed; a major or minor version outside the accepted
                // range throws from here.
                checkBinaryCompatibility( exportFile );
                    
                return exportFile;
            } catch ( java.io.FileNotFoundException e ) {
                Object os[] = new Object[2];
                os[0] = com.sun.javacard.converter.util.Names.getExportFileName(packageName);
                // The message shows the package in dotted form, so a/b becomes a.b.
                os[1] = packageName.replace('/','.');                               
                Notifier.error("linking.1",os);
                throw new ConverterException();
            } catch ( java.io.StreamCorruptedException e ) {
                Notifier.error("converter.6");
                throw new ConverterException();
            } catch ( java.io.IOException e ) {
                Notifier.error("converter.1",  com.sun.javacard.converter.util.Names.getExportFileName(packageName));
                throw new ConverterException();
            } 
        } 
        
        return null;
    }
    

    /**
     * Load a specified package (passed in with Java style path) from the export_path
     */
    public EfExportFile load(String packageName) throws Exception {
        File exportFile = null;
        /* 
         * first, look for specified export files 
         */
        File f = exportFilesHS.get(packageName);
        // An explicit entry that is not a regular file falls through to the export_path search
        // instead of failing.
        if ( f != null ) {
            EfExportFile efExportFile = buildExportFile ( f, packageName);
            if (efExportFile != null) {
                return efExportFile;
            }
        }

        char pathchar = File.separatorChar;

        // Relative location of the EXP file: for package a/b on a system whose separator is '/',
        // this is a/b/javacard/ followed by Names.getExportFileName(packageName).
        String path = new String(packageName.replace('/' , pathchar) 
                                 + pathchar + "javacard" + pathchar  
                                 + Names.getExportFileName(packageName)
                                 );     
                                                        
        /* for each directory in export path */
        for (String ep : export_path) {	
            /* skip JAR files */
            if (ep.endsWith(".jar"))
                continue;

            // The first directory with a regular file at that relative path wins; later
            // directories are not examined.
            EfExportFile efExportFile = buildExportFile(new File(ep, path), packageName);
            if (efExportFile != null) {
                return efExportFile;
            }
        }
        
        // Reached only when neither the explicit table nor any directory produced a file; reports
        // the same missing-file error as buildExportFile.
        Object os[] = new Object[2];
        os[0] = com.sun.javacard.converter.util.Names.getExportFileName(packageName);
        os[1] = packageName.replace('/','.');                   
        Notifier.error("linking.1",os);
        throw new ConverterException();		
    }
    
    /**
     * Reuses an already loaded file for the package, otherwise loads it; load either returns a
     * file or throws.
     */
    public EfExportFile getExportFile(String packageName) throws Exception {
        EfExportFile ef;
        for( Enumeration<EfExportFile> it = export_files.elements(); it.hasMoreElements(); ) {
            ef = it.nextElement();
            if ( ef.getPackageName().equals(packageName) ) 
                return ef;
        }

        return load(packageName);
    }

    /**
     * Equal when both are null, or when both have the same length and the same bytes; a null
     * compared with a non-null array is unequal.
     */
    private boolean areAidsEqual(byte[] aid1, byte[] aid2) {
        if (aid1 == null && aid2 == null) {
            return true;
        }

        if (aid1 == null || aid2 == null) {
            return false;
        }

        if (aid1.length != aid2.length) {
            return false;

        }

        for (int i = 0; i < aid1.length; i++) {
            if (aid1[i] != aid2[i]) {
                return false;
            }
        }
        return true;
    }    

    /**
     * Linear search of loaded files by AID; returns null rather than loading when nothing matches.
     */
    public EfExportFile getExportFile (byte[] aid) {
        EfExportFile ef;
        int n = export_files.size();
        for( int i = 0; i < n; i++) {
            ef = export_files.elementAt(i);
            if ( areAidsEqual(aid, ef.getAID()) ) 
                return ef;
        }

        return null;
    }

    /**
     * Same scan as getExportFile(String), so for a package not yet loaded it returns null and
     * raises no load error.
     */
    public EfExportFile getExportFileIfAvailable(String packageName) {
        EfExportFile ef;
        for( Enumeration<EfExportFile> it = export_files.elements(); it.hasMoreElements(); ) {
            ef = it.nextElement();
            if ( ef.getPackageName().equals(packageName) ) 
                return ef;
        }
        // we do not bother to load file 
        return null;    
    }
    
    
    /**
     * Get class with the specified EF name.
     */
    public EfClass getClass( String s) throws Exception {
        // The package part of the class name selects the export file, which may be loaded here and
        // may throw if it cannot be found.
        EfExportFile ef = getExportFile( Names.getPackageName(s) );
        if (ef == null) {
            // already reported error when exportfile loaded
            // since it's just "missing" and not parse error, just return null
            return null;	
        }
        return ef.getClass( s );
    }

    public EfClass getClassIfAvailable(String s) {
        EfExportFile ef = getExportFileIfAvailable(Names.getPackageName(s));
        if (ef == null)
            return null;
        return ef.getClass(s);
    }

    /**
     * Looks in the named class first, then walks the superclass chain for the same name and
     * signature; "<init>" is searched only in the named class.
     */
    public EfMethod getMethod( String className , String methodName, String sig ) throws Exception {
        EfClass c = getClass (className);
        if (c == null) {
            // already reported error
            return null;
        }
        EfMethod result =  c.getMethod( methodName, sig );

        if ( result == null && !methodName.equals("<init>") ) {
            //attempt to resolve in superclasses
            String id = c.getSuperClassName(this);
            // The walk stops at a match or when a class reports no superclass name; each step may
            // load another package's export file.
            while ( id != null ) {
                c = getClass(id);
                if (c == null) {
                    // already reported error
                    return null;
                }
                result = c.getMethod( methodName, sig );
                if ( result != null ) {
                    break;
                }
                
                id =  c.getSuperClassName(this);
            }
        }
        return result;
    }

    
    /**
     * Unlike getMethod, fields are looked up only in the named class, with no superclass walk.
     */
    public EfField getField( String className , String id, String sig ) throws Exception {
        EfClass c = getClass (className);
        if (c == null) {
            // already reported error
            return null;
        }
        return c.getField( id, sig );
    }

    /**
     * Accepts only major version 2 with minor version 1 or 2: 2.1 and 2.2 pass, 2.0 and 2.3 fail
     * under the "minor" label, and any other major version fails under "major".
     */
    private void checkBinaryCompatibility( EfExportFile ef ) throws Exception {
        
        if (ef.getMajorVersion() != 2) {
            com.sun.javacard.converter.util.Notifier.error("binary.1",
                        new Object[] { Names.getExportFileName(ef.getPackageName()),
                        messages.getString("major")});
            throw new ConverterException();
        }
        if (ef.getMinorVersion() < 1 || ef.getMinorVersion() > 2) {
            com.sun.javacard.converter.util.Notifier.error("binary.1",
                        new Object[] { Names.getExportFileName(ef.getPackageName()),
                        messages.getString("minor")});
            throw new ConverterException();
        }
    }
}

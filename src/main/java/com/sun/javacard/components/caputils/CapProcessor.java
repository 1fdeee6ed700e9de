/*
 * Rebuilds Java class files from the CAP held in the static Cap structures and hands them to the
 * converter. The constructor reads the package header into static fields; one of them, pkgName, is
 * used by CAPUtil for generated class names, so an instance must exist before names are made.
 * processCap walks every class descriptor, names the class through CAPUtil and records applet
 * classes. It builds a ClassFile from a constant pool and from method and field tables that refer
 * into it, and writes it under outputPath/pkgName. It then starts ConverterHarness with arguments
 * built from the applets, the package AID and version, and a map of export files.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.converter.ConverterHarness;
import com.sun.javacard.offcardverifier.AID;
import com.sun.javacard.offcardverifier.AppletInfo;
import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.ImportComponent;
import com.sun.javacard.offcardverifier.PackageInfo;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CapProcessor {
    
    public static final String pathSep = File.separator;
    
    public static String pkgName;
    public static PackageInfo pkg;
    public static ExportFile ef;
    
    /**
     * Maps each applet class name, in slash form, to its AppletInfo; filled by processCap and read
     * by getConverterArgs.
     */
    Hashtable<String, AppletInfo> applets = new Hashtable<String, AppletInfo>();
    String outputPath;

    
    public CapProcessor(){
        pkg = Cap.Header.thisPackage();
        // Null when no export file matches the package; every efClass is then null and CAPUtil
        // falls back to inherited or constructed names.
        ef = ImportComponent.findExportByAidAndVersion(pkg);
        pkgName = new String(Cap.packageDirectory);
    }
    
    public void processCap(String capFile, String outputPath, Vector<File> exportFiles, String keepProxySourcePath) {
        this.outputPath = outputPath;
        String classDirPath = null;
        
        ClassDescriptor fullClazzDescriptor = Cap.Descriptor.firstClassDescriptor();
        int classesCount = Cap.Descriptor.classCount();
        // The same descriptor cursor is advanced by next() on each pass; with no classes nothing
        // is written and the converter still runs.
        while ( classesCount > 0) {
            ClassFile cf = new ClassFile();
            int token = fullClazzDescriptor.token();
            String thisClazz = CAPUtil.getRefName(fullClazzDescriptor.thisClass());
            if (Cap.Applet != null && Cap.Applet.isAppletClass(fullClazzDescriptor)) {
                AppletInfo currentAppletInfo = Cap.Applet.getAppletInfoForClass(fullClazzDescriptor);
                applets.put(thisClazz, currentAppletInfo);
            }
            EfClass efClass = null;
            if(ef != null){
                efClass = ef.findClassByToken((short) token);
            }
            cf.setClassName(thisClazz);
            // The constant pool comes first because the this, super and interface indices and both
            // tables refer into it.
            ClassConstantPool cp = new ClassConstantPool(fullClazzDescriptor, thisClazz, efClass);
            cf.setConstantPool(cp);
            cf.setAccessFlags(fullClazzDescriptor.flags());
            cf.setThisClass((short) cp.getThisClassIndex());
            cf.setSuperClass((short) cp.getSuperClassRefIndex());
            Vector<Integer> interfaces = cp.getInterfaceRefs();
            int count = interfaces.size();
            cf.setInterfaceCount((short) count);
            for(int i=0; i<count; i++){
                cf.setInterfaceEntry((short) interfaces.elementAt(i).intValue());
            }
            cf.setMethodTable(new ClassMethodTable(cp, fullClazzDescriptor, efClass));
            cf.setFieldTable(new ClassFieldsTable(cp, fullClazzDescriptor, efClass));
            // A name "a/b/AAA" gives AAA.class; every class goes into the one directory
            // outputPath/pkgName, which is created when it is first needed.
            String classFileName = thisClazz.substring(thisClazz.lastIndexOf("/") + 1);
            classFileName = classFileName + ".class";
            if (classDirPath == null) {
                classDirPath = outputPath + pathSep + pkgName;
            } 
            String filePath = classDirPath + pathSep + classFileName;
            
            try {
                File classDir = new File(classDirPath);
                if (! classDir.exists()) {
                    classDir.mkdirs();
                }
                File classFile = new File(filePath);
                FileOutputStream fos = new FileOutputStream(classFile);
                cf.write(fos);
            } catch (Exception ex) {
                // Any write failure stops the loop, leaving the remaining classes unwritten and
                // the converter not started; only the message text is kept.
                throw new RuntimeException(ex.toString());
            }
            
            classesCount--;
            fullClazzDescriptor.next();
        }
        
        ConverterHarness.startConversion(getConverterArgs(outputPath, capFile, keepProxySourcePath), getExportFilesHS(exportFiles));
    }
    
    /**
     * Arguments come out as -classdir, -i, -out NORMALIZED_CAP and -inputcap, then an -applet, AID
     * and dotted class triple per applet, then -d and an optional -keepproxysource, and last the
     * package name, package AID and major.minor version such as 1.2. Applet order follows
     * Hashtable enumeration, not CAP order.
     */
    private String[] getConverterArgs(String classDirPath, String capFile, String keepProxySourcePath){
        Vector<String> converterArgs = new Vector<String>();
        converterArgs.add("-classdir");
        converterArgs.add(classDirPath);
        converterArgs.add("-i");
        converterArgs.add("-out");
        converterArgs.add("NORMALIZED_CAP");
        converterArgs.add("-inputcap");
        converterArgs.add(capFile);
        Enumeration<String> appletClasses = applets.keys();
        String appletClass;
        while(appletClasses.hasMoreElements()){
            appletClass = appletClasses.nextElement();
            String appletAID = AID.prettyForHex(applets.get(appletClass));
            converterArgs.add("-applet");
            converterArgs.add(appletAID);
            converterArgs.add(appletClass.replace('/','.'));
        }
        converterArgs.add("-d");
        // This is the outputPath field set by processCap; at the call it equals classDirPath, so
        // classes are read from and output is written to the same root.
        converterArgs.add(outputPath);
        if(keepProxySourcePath != null){
            converterArgs.add("-keepproxysource");
            converterArgs.add(keepProxySourcePath);
        }
        converterArgs.add(pkgName);
        converterArgs.add(AID.prettyForHex(pkg));
        converterArgs.add(pkg.majorVersion() + "." + pkg.minorVersion());
        
        return converterArgs.toArray(new String[converterArgs.size()]);	    
    }
    
    /**
     * Keys each export file by the name it declares; files that ImportComponent does not find are
     * skipped, and a repeated name keeps the last file.
     */
    private Hashtable<String, File> getExportFilesHS(Vector<File> exportFiles){
        ExportFile exportFile;
        Hashtable<String, File> hs = new Hashtable<String, File>();
        for(File exFile : exportFiles){
            exportFile = ImportComponent.findExportByFileName(exFile.getPath());
            if(exportFile != null){
                hs.put(exportFile.thisName(), exFile);
            }
        }
        return hs;
    }
    
}

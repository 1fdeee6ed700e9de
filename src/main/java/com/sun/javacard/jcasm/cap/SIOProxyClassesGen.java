package com.sun.javacard.jcasm.cap;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.ConverterException;
import com.sun.javacard.converter.util.DataType;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * This class builds the requested source files and calls the Java compiler to
 * compile the resulting sources into bytecode.
 *
 */
public class SIOProxyClassesGen {

    private String package_name, class_root, export_path[];
    private Hashtable<String, MethodDefinition[]> si_methods_table;
    private Vector<Hashtable<String, MethodDefinition[]>> exacts;
    File workDir = null;

    public static Vector<String> classFilesToDelete = new Vector<String>();
    public static Vector<String> sourceFilesToDelete = new Vector<String>();
    private String output_dir;
    String classDir; //package root of applet
    String[] exportDir; //package root of imported packages
    Vector<String> srcFiles;
    File outPath;
    File[] classFiles;
    ConverterException e = null;
    final static Object lock = new Object();
    Object notifier = new Object();

    /**
     *
     * @param package_name The package name of the applet in binary format
     * @param si_methods_table The SI methods table
     * @param class_root The class root put on the compiler's classpath.
     * @param export_path The path to the imported packages.
     * @param output_dir The output directory to write the proxy classes to.
     * @param exacts The exact casts table.
     */
    public SIOProxyClassesGen(String package_name, Hashtable<String, MethodDefinition[]> si_methods_table, String class_root, String[] export_path, String output_dir, Vector<Hashtable<String, MethodDefinition[]>> exacts)
            throws Exception {
        this.package_name = package_name;
        this.si_methods_table = si_methods_table;
        this.exacts = exacts;
        this.class_root = class_root;
        this.export_path = export_path;
        this.output_dir = output_dir;
    }

    /**
     * Returns a Map object which maps each method signature that occurs in
     * more than one of the interfaces of the given proxy to the names of the
     * interfaces it occurs in.
     *
     * @param si the object which describes the proxy
     *
     * @return the Map
     */
    private Map<String, Vector<String>> getDuplicateMethodSignatures(ProxySI si) {
        Map<String, Vector<String>> result = new HashMap<>();
        Set<String> encountered = new HashSet<String>();
        Set<String> duplicates = new HashSet<String>();
        Enumeration<?> keys = si.getAllInterfaces().keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Vector<?> entries = si.getAllInterfaces().get(key);
            // A signature counts as a duplicate when it is seen a second time, including a repeat
            // within the same interface's list.
            for (int i = 0; i < entries.size(); i++) {
                String thisOne = (String) entries.elementAt(i);
                if (!encountered.add(thisOne)) {
                    duplicates.add(thisOne);
                }
            }
        }
        // The second pass lists every interface holding the duplicate, and an interface that lists
        // it twice is added twice. With no shared signatures the map is empty.
        for (String duplicate : duplicates) {
            Vector<String> implementers = new Vector<String>();
            keys = si.getAllInterfaces().keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Vector<?> entries = si.getAllInterfaces().get(key);
                for (int i = 0; i < entries.size(); i++) {
                    String thisOne = (String) entries.elementAt(i);
                    if (thisOne.equals(duplicate)) {
                        implementers.addElement(key);
                    }
                }
            }
            result.put(duplicate, implementers);
        }
        return result;
    }

    /**
     * Groups the SIs. This method groups the SIs into sets of interfaces
     * without conflicting methods, each of which is implemented by one SIO
     * proxy class.
     *
     * @return a Vector of {@link ProxySI} objects
     */
    private Vector<ProxySI> groupSIs() {
        // v holds the proxies being built. p holds copies of proxies as they were before being
        // widened in the current pass.
        Vector<ProxySI> v = new Vector<ProxySI>();
        Vector<ProxySI> p = new Vector<ProxySI>();
        boolean changed = true;
        // Repeats until a pass neither starts a new proxy nor widens one, so each interface ends
        // up in every proxy it can join without a method conflict.
        while (changed) {
            changed = false;
            Enumeration<String> e = si_methods_table.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                MethodDefinition[] mds = si_methods_table.get(key);
                Vector<String> entries = new Vector<String>();
                for (int i = 0; i < mds.length; i++) {
                    entries.addElement(mds[i].getMethodSignature());
                }
                boolean done = false;
                for (int i = 0; i < v.size(); i++) {
                    ProxySI si = v.elementAt(i);
                    if (si.alreadyImplementsInterface(key)) {
                        done = true;
                    } else if (!si.conflict(key, entries)) {
                        boolean added = false;
                        ProxySI pr = new ProxySI(si);
                        // The widening is tried on a copy first. If some proxy already covers the
                        // widened set, it would only duplicate that proxy and is skipped.
                        pr.addInto(key, entries);
                        for (int j = 0; j < v.size(); j++)
                            if (pr.isSubsetOf(v.elementAt(j))) {
                                added = true;
                                break;
                            }
                        if (added) {
                            done = true;
                        } else {
                            // The old state is kept as a spare so the combination without this
                            // interface can still be extended in the next pass.
                            p.addElement(new ProxySI(si));
                            si.spare = false;
                            done = true;
                            si.addInto(key, entries);
                        }
                    }

                }//for
                // The interface conflicts with every existing proxy, so it starts a proxy of its
                // own.
                if (!done) {
                    changed = true;
                    v.addElement(new ProxySI(key, entries));
                }
            }//while
            if (p.size() > 0) {
                changed = true;
                Iterator<ProxySI> i = p.iterator();
                while (i.hasNext()) {
                    ProxySI pr = i.next();
                    pr.spare = true;
                    v.addElement(pr);
                }
                p.clear();
            }
        }//while (changed)
        // Spares that were never widened are dropped. A spare that was widened had its flag
        // cleared and is kept.
        Iterator<ProxySI> i = v.iterator();
        while (i.hasNext()) {
            ProxySI pr = i.next();
            if (pr.spare) {
                i.remove();
            }
        }
        return v;
    }

    /**
     * This is the method you invoke on an instance of SIOProxyClassesGen in
     * order to have the Java sources generated.
     *
     * @return an array of File objects pointing to generated class binaries
     * @throws ConverterException upon severe errors.
     */

    public File[] generate() throws Exception {
        // No shareable interfaces means no proxies, and callers get null rather than an empty
        // array.
        if (si_methods_table.size() == 0) {
            return null;
        }

        // Every proxy class is given the full list of interface names, not only the ones it
        // implements.
        Vector<String> names = new Vector<String>();
        Enumeration<String> e = si_methods_table.keys();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        Vector<ProxySI> v = groupSIs();
        ProxySI si = null;
        for (int i = 0; i < exacts.size(); i++) {
            Hashtable<String, MethodDefinition[]> exact = exacts.elementAt(i);
            e = exact.keys();
            boolean first = true;
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                MethodDefinition[] mds = exact.get(key);
                Vector<String> entries = new Vector<String>();
                for (int j = 0; j < mds.length; j++) {
                    entries.addElement(mds[j].getMethodSignature());
                }
                // Each exact-cast table becomes a single proxy implementing all of its interfaces
                // together. It is added only when no equal proxy exists yet.
                if (first) {
                    first = false;
                    si = new ProxySI(key, entries);
                } else {
                    si.addInto(key, entries);
                }

            }

            if (!v.contains(si)) {
                v.addElement(si);
            }
        }
        Vector<SIOProxyClass> entries = new Vector<SIOProxyClass>();
        for (int i = 0; i < v.size(); i++) {
            // Names follow the position in v, so Proxy1, Proxy2 and so on depend on the grouping
            // order.
            String proxyClassName = "Proxy" + (i + 1);
            ProxySI pr = v.elementAt(i);
            Hashtable<?, ?> sigs = pr.getSIMethodSignatureMappings();
            Map<String, Vector<String>> dups = getDuplicateMethodSignatures(pr);
            entries.addElement(new SIOProxyClass(package_name, names, dups, proxyClassName, sigs));
        }

        // package_name uses '/' separators. Sources go to <output_dir>/<package>/proxy, while the
        // compiler output root is output_dir itself.
        File pkg = new File(output_dir + File.separatorChar + package_name.replace('/', File.separatorChar) + File.separatorChar + "proxy");// java source directory
        File pkgout = new File(output_dir);//compiler output directory

        // Only proxy sources are passed to the compiler. The interface stubs of other packages
        // are scratch files in workDir, found because workDir is on the classpath (javac also
        // searches the classpath for sources when no source path is given), and deleted after.
        workDir = Files.createTempDirectory("stubs").toFile();
        try {
            Vector<String> sources = outputSourceFiles(entries, pkg); //write proxy classes' sources to disk
            return compileSourceFiles(class_root, export_path, sources, pkgout); //compile them
        } finally {
            FileUtils.deleteDir(workDir);
        }
    }

    /**
     * Writes the sources for the proxy classes to disk, together with Java
     * sources for the SI interfaces outside of this package.
     *
     * @param entries the proxy classes to write
     * @param pkg the directory for the proxy class sources
     * @return the paths of the written proxy class sources
     * @throws IOException
     */
    Vector<String> outputSourceFiles(Vector<SIOProxyClass> entries, File pkg) throws IOException {

        Vector<String> sources = new Vector<String>();
        Iterator<SIOProxyClass> it = entries.iterator();
        while (it.hasNext()) {
            SIOProxyClass sio = it.next();
            File f = writeSIOProxySourceFile(sio, pkg);
            if (f.exists()) {
                sources.addElement(f.getPath());
            }
        }

        Enumeration<String> e = si_methods_table.keys();
        while (e.hasMoreElements()) {
            StringBuffer sb = new StringBuffer();
            String key = e.nextElement();
            String fqcn = key.replace('/', '.');
            // Interface names must contain a package separator. For a name without one,
            // lastIndexOf returns -1 and substring throws.
            int lastDot = fqcn.lastIndexOf(".");// all relevant interfaces are assumed to be in packages
            String pkgname = fqcn.substring(0, lastDot);
            String classname = fqcn.substring(lastDot + 1);
            sb.append("package ");
            sb.append(pkgname);
            sb.append(";\n");
            sb.append("import javacard.framework.Shareable;\n");
            sb.append("public interface ");
            sb.append(classname);
            sb.append(" extends Shareable {\n");
            MethodDefinition[] mdef = si_methods_table.get(key);
            for (int i = 0; i < mdef.length; i++) {
                String desc = mdef[i].getMethodSignature();
                String methodName = MethodDescriptor.getMethodNameFromSignature(desc);
                String methodDesc = MethodDescriptor.getMethodDescriptorFromSignature(desc);
                String returnTypeDesc = MethodDescriptor.getReturnDescriptor(methodDesc);
                String[] paramTypeDesc = MethodDescriptor.getParamDescriptors(methodDesc);

                String returnType = returnTypeDesc;
                String returnTypeString = Names.getTypeStringInJavaStyle(returnTypeDesc);
                // Array dimensions are stripped so the type check sees the element type.
                // returnTypeString keeps the brackets for the generated declaration.
                while (returnType.startsWith("[")) {
                    returnType = returnType.substring(1);
                }
                boolean isInterface = DataType.getType(returnType) == DataType.REFERENCE;
                String elementTypeString = Names.getTypeStringInJavaStyle(returnType);
                boolean exists = si_methods_table.keySet().contains(elementTypeString.replace('.', '/'));

                sb.append(returnTypeString);
                // A referenced interface that is not itself in the SI table gets an empty
                // Shareable stub so the generated interface compiles.
                if (isInterface && !exists) {
                    generateJavaInterfaceForType(elementTypeString);
                }

                sb.append(" ");
                sb.append(methodName + "(");
                for (int j = 0; j < paramTypeDesc.length; j++) {
                    String ptype = paramTypeDesc[j];
                    while (ptype.startsWith("[")) {
                        ptype = ptype.substring(1);
                    }
                    isInterface = DataType.getType(ptype) == DataType.REFERENCE;
                    String ptypestring = Names.getTypeStringInJavaStyle(paramTypeDesc[j]);
                    elementTypeString = Names.getTypeStringInJavaStyle(ptype);
                    exists = si_methods_table.keySet().contains(elementTypeString.replace('.', '/'));
                    if (isInterface && !exists) {
                        generateJavaInterfaceForType(elementTypeString);
                    }
                    sb.append(ptypestring + " ");
                    // Descriptors carry no parameter names, so parameters are numbered param1,
                    // param2 and so on.
                    sb.append("param" + (j + 1));
                    if (j != (paramTypeDesc.length - 1)) {
                        sb.append(", ");
                    }
                }
                sb.append(");\n");
            }

            sb.append("}\n");

            //we need to create the file as well
            if (fqcn.startsWith(package_name.replace('/','.') + ".")) {
                continue;
            }
            pkgname = pkgname.replace('.', '/');
            File fi = new File(workDir, pkgname);
            fi.mkdirs();
            fileWriter(new File(fi, classname + ".java"), sb);
        }
        return sources;
    }

    /**
     * Invokes the compiler to compile the source files we've generated above.
     * If compilation fails a ConverterException is thrown. If not, the class
     * files belonging to the sources are returned.
     *
     * @param classDir Path to the root of the applet package
     * @param exportDir Path to the root of the package containing export
     * files of packages the applet is to import.
     * @param srcFiles a Vector of String objects pointing to the sources
     * @param outPath the path to put the binaries in.
     * @throws ConverterException upon severe errors.
     */
    File[] compileSourceFiles(String classDir, String[] exportDir, Vector<String> srcFiles, File outPath) throws Exception {
        this.classDir = classDir;
        this.exportDir = exportDir;
        this.srcFiles = srcFiles;
        this.outPath = outPath;

        // Check if the API is available and check its version
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            Notifier.error("converter.15");
            throw new ConverterException();
        }
        checkVersion();

        // Trap any errors (and potential warnings) the compiler encounters
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

        // Default charset and locale
        Locale locale = null;
        Charset charset = null;

        // Create a file manager and get the list of files to compile
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, locale, charset);
        Iterable<? extends JavaFileObject> files = fileManager.getJavaFileObjectsFromStrings(this.srcFiles);

        // build the options
        Vector<String> optionsBuilder = new Vector<String>();

        // -d <output directory>
        optionsBuilder.addElement("-d");
        optionsBuilder.addElement(this.outPath.getPath());

        // -bootclasspath <class files with runtime environment>, allowed only with an old target
        optionsBuilder.addElement("-source");
        optionsBuilder.addElement("8");
        optionsBuilder.addElement("-target");
        optionsBuilder.addElement("8");
        optionsBuilder.addElement("-bootclasspath");
        // jc.home must be set. The Java Card API jar found under it replaces the JDK platform
        // classes as the boot class path.
        String jchome = System.getProperty("jc.home");
        if (jchome == null) {
            Notifier.error("converter.12");
            throw new ConverterException();
        }

        optionsBuilder.addElement(jchome + "/lib/api_connected.jar");

        // the interface stubs are only read; no class file is written for them
        optionsBuilder.addElement("-implicit:none");

        // -classpath <external classes>
        optionsBuilder.addElement("-classpath"); //source root of applet
        StringBuffer classpath = new StringBuffer();
        classpath.append(this.classDir);
        classpath.append(File.pathSeparator);
        // The class root comes first, then workDir, where the interface stubs were written.
        classpath.append(workDir.getPath());

        optionsBuilder.addElement(classpath.toString());

        // Create a compilation task from the compiler
        CompilationTask task = compiler.getTask(null, fileManager, diagnostics, optionsBuilder, null, files);

        // Run the compilation task
        boolean success = task.call();

        // Close the file manager
        try {
            // The compilation result is already known, so a failure to close the file manager is
            // ignored.
            fileManager.close();
        } catch (Exception ignored) {
        }

        // The converter pipeline is interrupted if there were errors, the erroneous sources will not be deleted though.
        if (!success) {
            // Every diagnostic is reported before the converter stops.
            Notifier.error("converter.13");
            List<Diagnostic<? extends JavaFileObject>> diagnosticList = diagnostics.getDiagnostics();
            for (Diagnostic<?> e : diagnosticList) {
                Notifier.error("converter.17", (e.getMessage(null)));
            }
            throw new ConverterException();
        }

        int i = 0;
        // Class file paths are derived from source paths by swapping .java for .class. This holds
        // because the sources were written below output_dir, which is also the -d root.
        classFiles = new File[srcFiles.size()];
        Iterator<String> it = this.srcFiles.iterator();
        while (it.hasNext()) {
            String s = it.next();
            // These lists are static, so all instances share them, and they grow with every
            // successful compilation.
            sourceFilesToDelete.add(s);
            s = s.replaceAll("\\.java","\\.class");
            classFilesToDelete.add(s);
            classFiles[i++] = new File (s); //remember the class files
        }

        return classFiles;
    }

    /**
     * Basis routine for writing source files to disk.
     *
     * @param proxy the proxy class to write
     * @param pkg the directory to write the source to
     * @return the written source file
     * @throws IOException
     */
    private File writeSIOProxySourceFile(SIOProxyClass proxy, File pkg) throws IOException {
        if (!pkg.exists()) {
            // mkdir creates only the last directory level, so the parent of pkg must already
            // exist.
            pkg.mkdir();
        }
        String name = proxy.getClassName() + ".java";
        File f = new File(pkg, name);
        FileOutputStream fout = null;
        fout = new FileOutputStream(f);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fout));
        proxy.toBinary(out);
        out.flush();
        out.close();

        return f;

    }

    /**
     * Writes an empty Shareable interface source for the given type, unless it
     * is a platform type or belongs to this package.
     *
     * @param type the fully qualified interface name
     * @throws IOException
     */
    private void generateJavaInterfaceForType(String type) throws IOException {
        // Platform packages come from the boot class path and need no stub.
        if(false
                || type.startsWith("java.")
                || type.startsWith("javax.")
                || type.startsWith("javacard.")
                || type.startsWith("javacardx.")
        )
            return; //Skip certain known java-way sio interfaces
        if (type.startsWith(package_name.replace('/','.') + ".")) {
            return; //Skip interfaces within this package
        }

        int lastDot = type.lastIndexOf(".");// all relevant interfaces are assumed to be in packages
        String pkgname = type.substring(0, lastDot);
        String classname = type.substring(lastDot + 1);
        StringBuffer sb = new StringBuffer();
        sb.append("package ");
        sb.append(pkgname);
        sb.append(";\n");
        sb.append("import javacard.framework.Shareable;\n");
        sb.append("public interface ");
        sb.append(classname);
        sb.append(" extends Shareable {");
        sb.append("}\n");
        String dir = pkgname.replace('.', '/');
        File fi = new File(workDir, dir);
        fi.mkdirs();
        fileWriter(new File(fi, classname + ".java"), sb);
    }

    /**
     * Basic routine for writing StringBuffer objects to disk.
     *
     * @param f the file to write
     * @param sb the content to write
     * @throws IOException
     */
    private void fileWriter(File f, StringBuffer sb) throws IOException {
        FileOutputStream fout = null;
        fout = new FileOutputStream(f);
        BufferedOutputStream bout = new BufferedOutputStream(fout);
        DataOutputStream out = new DataOutputStream(bout);
        // getBytes() encodes with the platform default charset. Closing out also closes bout and
        // fout, so the later closes have no further effect.
        out.write(sb.toString().getBytes());
        out.close();
        bout.close();
        fout.close();
    }

    /**
     * Checks the Java version. Version 1.6.0_10 and above is needed
     *
     * @throws ConverterException upon severe errors.
     */
    private void checkVersion() throws ConverterException {
        // "1.6.0_10", "17.0.15" and "21" all match; a missing part stays 0.
        Pattern p = Pattern.compile("(\\d+)\\.?(\\d*)\\.?(\\d*)(?:_(\\d+))?.*");
        String version = System.getProperty("java.version");
        Matcher m = p.matcher(version);

        // An unrecognized version string is rejected the same way as a version that is too old.
        if (!m.matches()) {
            //unrecognized version string
            Notifier.error("converter.16", version);
            throw new ConverterException();
        } else {
            int major = 0, minor = 0, micro = 0, update = 0;
            // An empty group fails to parse, and it and the later parts stay 0.
            try {
                major = Integer.parseInt(m.group(1));
                minor = Integer.parseInt(m.group(2));
                micro = Integer.parseInt(m.group(3));
                if (m.group(4) != null) {
                    update = Integer.parseInt(m.group(4));
                }
            } catch (NumberFormatException logged) {
            }
            /* check version */
            boolean versionGood = (major > 1 || minor > 6 || (minor == 6 && micro > 0) || (minor == 6 && update > 9));
            if (!versionGood) {
                Notifier.error("converter.16", version);
                throw new ConverterException();
            }
        }
    }
}//class

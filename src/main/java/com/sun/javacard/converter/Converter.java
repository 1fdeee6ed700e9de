/*
 * Turns one package's class files, parsed with ASM, into a JcPackage and writes its export file,
 * its JCA file and, with debug, debug.cap. convert runs the steps in order: readClasses fills
 * nodes and readOrder, buildClasses creates the JcClass objects, tokens and method tables, and a
 * Translator then translates each concrete method through the lookup methods here (fieldRef,
 * virtualMethodToken and the like). Classes of other packages are reached through the
 * ExportFileManager, and importClass records each package used in pkg.imports. The missing list
 * keeps a failed package or class from being looked up or reported twice, and publicTables and
 * packageTables memoise the virtual method tables per class.
 */
package com.sun.javacard.converter;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfExportFile;
import com.sun.javacard.exportfile.EfField;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.exportfile.ExportFileWriter;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcImport;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcMethodTable;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The converter's front end: reads the package's class files, checks the Java Card subset,
 * resolves imports through the export files, assigns tokens, translates the methods and writes
 * the export and JCA files.
 */
public class Converter {

  private ConversionProfile cp;
  private ExportFileManager efm;
  private JcPackage pkg;
  private String pkgName;
  /**
   * Parsed classes by internal slash name; readOrder holds the same nodes in the order the class
   * files were listed, and that order fixes the order in which tokens are given.
   */
  private Hashtable<String, ClassNode> nodes = new Hashtable<String, ClassNode>();
  private Vector<ClassNode> readOrder = new Vector<ClassNode>();
  /**
   * Packages whose export file could not be loaded, and classes absent from a loaded one; an entry
   * stops further loads, and a class is reported as convert.7 only once.
   */
  private Vector<String> missing = new Vector<String>();
  /**
   * Memoised results of publicTable and packageTable, keyed by class name; a table is built once,
   * so the tokens set while building it stay fixed.
   */
  private Hashtable<String, Vector<MethodDefinition>> publicTables = new Hashtable<String, Vector<MethodDefinition>>();
  private Hashtable<String, Vector<MethodDefinition>> packageTables = new Hashtable<String, Vector<MethodDefinition>>();
  /**
   * Notifier's count when convert began; checkErrors compares against it, so errors counted before
   * this run do not stop it.
   */
  private int errorsAtStart;
  /**
   * This package's earlier export file, loaded only when this_exp_provided is set; oldToken reads
   * the tokens to keep from it.
   */
  private EfExportFile oldExp = null;

  public Converter(ConversionProfile cp, Hashtable<String, File> perPackageandInFiles) {
    this.cp = cp;
    efm = new ExportFileManager(cp, perPackageandInFiles);
  }

  public ExportFileManager getExportFileManager() {
    return efm;
  }

  public JcPackage getJcPackage() {
    return pkg;
  }

  /**
   * cls must be a class kept by readClasses; DebugWriter asks for each class's SourceFile
   * attribute here.
   */
  String getSourceFile(String cls) {
    return nodes.get(cls).sourceFile;
  }

  /**
   * Each step reports every fault it finds through Notifier; the run stops after the first step
   * that found one.
   */
  public void convert() throws ConverterException {
    errorsAtStart = Notifier.getErrorCount();
    pkgName = cp.package_profile.package_name;
    pkg = new JcPackage(pkgName);
    pkg.aid = cp.package_profile.aid;
    pkg.majorVersion = cp.package_profile.major_version;
    pkg.minorVersion = cp.package_profile.minor_version;
    pkg.applets = cp.applets_profile;
    // Each checkErrors between steps throws once any step has reported an error, so a later step
    // can rely on the earlier ones, e.g. buildClasses on every kept node having parsed.
    readClasses();
    checkErrors();
    buildClasses();
    checkErrors();
    // Only methods that have a JcMethod and are not abstract are translated; buildMembers creates
    // no JcMethod for <clinit>, whose effect it turns into field values instead.
    Translator translator = new Translator(this, cp.int_supported);
    for (JcClass c : pkg.getClasses()) {
      ClassNode cn = nodes.get(c.getClassName());
      for (MethodNode mn : cn.methods) {
        JcMethod m = c.getMethod(mn.name, mn.desc);
        if (m != null && (mn.access & Opcodes.ACC_ABSTRACT) == 0) {
          translator.translate(cn, mn, m);
        }
      }
    }
    checkErrors();
    // Descriptors can name classes the bytecode never references, so their packages are imported
    // too, after translation and before the files are written.
    for (JcClass c : pkg.getClasses()) {
      for (JcMethod m : c.getMethods()) {
        importDescriptor(m.getMethodDescriptor());
      }
      for (JcField f : c.getFields()) {
        importDescriptor(f.getFieldDescriptor());
      }
    }
    checkErrors();
    File dir = cp.getFullOutputPath();
    dir.mkdirs();
    // Each output is chosen by its bit in cp.output; a write failure is reported instead of
    // thrown, so the other outputs are still tried and the final checkErrors turns the report into
    // a ConverterException.
    if ((cp.output & ConversionProfile.OUTPUT_EXP_FILE) != 0) {
      File f = new File(dir, Names.getExportFileName(pkgName));
      try {
        writeExportFile(f);
      } catch (Exception e) {
        Notifier.error("convert.14", f.getPath());
      }
    }
    if ((cp.output & ConversionProfile.OUTPUT_JCA_FILE) != 0) {
      File f = new File(dir, Names.getJcaFileName(pkgName));
      try {
        new JcaWriter(this, cp.debug).write(f);
      } catch (Exception e) {
        Notifier.error("convert.14", f.getPath());
      }
      // Cleared first so a run without debug leaves no bytes from an earlier run in the shared
      // Globals field; with debug the bytes are kept there as well as written to debug.cap.
      Globals.outputDebugData = null;
      if (cp.debug) {
        f = new File(dir, "debug.cap");
        try {
          Globals.outputDebugData = new DebugWriter(this).toByteArray();
          FileOutputStream out = new FileOutputStream(f);
          out.write(Globals.outputDebugData);
          out.close();
        } catch (Exception e) {
          Notifier.error("convert.14", f.getPath());
        }
      }
    }
    checkErrors();
  }

  private static boolean visible(int flags) {
    return (flags & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0;
  }

  /**
   * The export file lists the public classes and interfaces with all their superclasses and
   * public superinterfaces, and their public and protected fields (compile-time constants with
   * token 0xFF and their value) and methods, a class's inherited virtual methods included.
   */
  private void writeExportFile(File f) throws IOException {
    // The last argument is 1 only for a package that has no applets.
    ExportFileWriter w = new ExportFileWriter(pkgName, pkg.aid, pkg.majorVersion, pkg.minorVersion,
                                              pkg.applets.length == 0 ? 1 : 0);
    for (JcClass c : pkg.getClasses()) {
      if (!c.isPublic()) {
        continue;
      }
      Vector<String> supers = new Vector<String>();
      // The full superclass chain of the class, nearest first; the list grows until superOf
      // returns null.
      for (String s = c.getSuperClassName(); s != null; s = superOf(s)) {
        supers.addElement(s);
      }
      // Only these access bits are kept, and the shareable and remote properties add their own
      // bits.
      int flags = c.getAccessFlags() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT);
      w.addClass(c.token, flags | (c.shareable ? 0x800 : 0) | (c.remote ? 0x1000 : 0), c.getClassName(),
                 supers.toArray(new String[0]), c.getPublicSuperInterfaces());
      for (JcField jf : c.getFields()) {
        if (visible(jf.getAccessFlags())) {
          // A constant is written with token 0xFF and its value as an Integer, taken from the
          // Number buildMembers copied from the ConstantValue attribute; other visible fields
          // carry their token and no value.
          w.addField(jf.isConstant ? 0xFF : jf.token, jf.getAccessFlags() & 0x1d, jf.getFieldName(),
                     jf.getFieldDescriptor(), jf.isConstant ? Integer.valueOf(((Number) jf.value).intValue()) : null);
        }
      }
      for (JcMethod m : c.getMethods()) {
        if (visible(m.getAccessFlags())) {
          w.addMethod(m.token, m.getAccessFlags() & 0x41d, m.getMethodName(), m.getMethodDescriptor());
        }
      }
      // a class also lists the public and protected virtual methods it inherits, under their tokens
      Vector<MethodDefinition> pt = c.isInterfaceType() ? new Vector<MethodDefinition>() : publicTable(c.getClassName());
      // Index i is the token, because publicTable stores each method at its token; null slots and
      // methods the class declares itself, already written above, are passed over.
      for (int i = 0; i < pt.size(); i++) {
        MethodDefinition d = pt.elementAt(i);
        if (d != null && c.getMethod(d.getMethodName(), d.getMethodDescriptor()) == null) {
          // An inherited entry is either a JcMethod of this package or an EfMethod from an export
          // file, each with its own getAccessFlags.
          int access = d instanceof JcMethod ? ((JcMethod) d).getAccessFlags() : ((EfMethod) d).getAccessFlags();
          w.addMethod(i, access & 0x41d, d.getMethodName(), d.getMethodDescriptor());
        }
      }
    }
    // finally closes the stream even when writing fails; the exception still reaches convert,
    // which reports convert.14.
    FileOutputStream out = new FileOutputStream(f);
    try {
      w.write(out);
    } finally {
      out.close();
    }
  }

  /**
   * Throws with no text, since the errors themselves were already reported through Notifier.
   */
  void checkErrors() throws ConverterException {
    if (Notifier.getErrorCount() > errorsAtStart) {
      throw new ConverterException();
    }
  }

  /**
   * Parses each listed file with ASM, skipping stack map frames, and keeps only classes of the
   * converted package; an unreadable file or a class of another package is reported and never
   * reaches nodes.
   */
  private void readClasses() {
    for (File f : cp.classes) {
      ClassNode cn = new ClassNode();
      try {
        InputStream in = new FileInputStream(f);
        new ClassReader(in).accept(cn, ClassReader.SKIP_FRAMES);
        in.close();
      } catch (Exception e) {
        Notifier.error("convert.1", f.getPath());
        continue;
      }
      if (!pkgName.equals(Names.getPackageName(cn.name))) {
        Notifier.error("convert.2", f.getPath(), pkgName.replace('/', '.'));
        continue;
      }
      nodes.put(cn.name, cn);
      readOrder.addElement(cn);
      String cname = cn.name.replace('/', '.');
      // Every offending member is reported, not just the first, while checkType stops at the first
      // bad type within one descriptor.
      for (FieldNode fn : cn.fields) {
        checkType(fn.desc, cname + "." + fn.name);
      }
      for (MethodNode mn : cn.methods) {
        String where = cname + "." + mn.name + mn.desc;
        checkType(mn.desc, where);
        if ((mn.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0) {
          Notifier.error("convert.4", where);
        }
      }
    }
  }

  /**
   * Reports each type of a field or method descriptor that is outside the subset: long, float,
   * double, char, arrays of more than one dimension, and int without -i.
   */
  private void checkType(String desc, String where) {
    // Walks the descriptor one character at a time; an object type jumps to its ';' so letters of
    // a class name are not read as base types, e.g. in (Ljava/lang/Integer;I)V the scan skips to
    // the ';' and then finds I.
    for (int i = 0; i < desc.length(); i++) {
      char ch = desc.charAt(i);
      if (ch == 'L') {
        // java/lang/String is rejected under convert.3, the same report as the unsupported base
        // types below.
        if (desc.startsWith("Ljava/lang/String;", i)) {
          Notifier.error("convert.3", where);
          return;
        }
        i = desc.indexOf(';', i);
      } else if (ch == '[' && desc.charAt(i + 1) == '[') {
        Notifier.error("convert.5", where);
        return;
      } else if ("JFDC".indexOf(ch) >= 0) {
        Notifier.error("convert.3", where);
        return;
      } else if (ch == 'I') {
        if (!cp.int_supported) {
          Notifier.error("convert.6", where);
          return;
        }
        // Any int in any checked descriptor marks the whole package as using ints; with
        // int_supported false it is reported instead.
        pkg.usesIntegers = true;
      }
    }
  }

  /** Adds the package of an imported class to the imports; false when it cannot be found. */
  boolean importClass(String cls) {
    // True at once for this package's own classes and for a package that pkg already has an import
    // token for.
    String p = Names.getPackageName(cls);
    if (p.equals(pkgName) || pkg.getImportToken(p) >= 0) {
      return true;
    }
    // A package that failed once fails again without a new load; importClass reports nothing
    // itself, in either case.
    if (missing.contains(p)) {
      return false;
    }
    try {
      EfExportFile ef = efm.getExportFile(p);
      // The new import is appended, so pkg.imports lists packages in the order they were first
      // used.
      pkg.imports.addElement(new JcImport(p, ef.getAID(), ef.getPackageMajorVersion(),
                                          ef.getPackageMinorVersion()));
      return true;
    } catch (Exception e) {
      missing.addElement(p);
      return false;
    }
  }

  /**
   * Imports the package of each object type in a descriptor, the class name running from after 'L'
   * to the next ';', e.g. (Ljavacard/framework/APDU;)V imports javacard/framework; an array type
   * reaches its 'L' one character later.
   */
  private void importDescriptor(String desc) {
    for (int i = 0; i < desc.length(); i++) {
      if (desc.charAt(i) == 'L') {
        int j = desc.indexOf(';', i);
        importClass(desc.substring(i + 1, j));
        i = j;
      }
    }
  }

  /** The export-file view of a class of another package; null (reported) when missing. */
  EfClass extClass(String cls) {
    // When importClass fails, the package's export file could not be loaded, and null is returned
    // here with no convert.7 report.
    if (!importClass(cls)) {
      return null;
    }
    EfClass ec = efm.getClassIfAvailable(cls);
    // A class absent from a loaded export file is reported once; later calls find it in missing
    // and only return null.
    if (ec == null && !missing.contains(cls)) {
      missing.addElement(cls);
      Notifier.error("convert.7", cls.replace('/', '.'));
    }
    return ec;
  }

  boolean isInternal(String cls) {
    return pkg.getClass(cls) != null;
  }

  /**
   * Classes of this package answer from their JcClass, others from their export file; null ends
   * every superclass walk here, including when the export file is unavailable.
   */
  String superOf(String cls) {
    JcClass c = pkg.getClass(cls);
    if (c != null) {
      return c.getSuperClassName();
    }
    EfClass ec = extClass(cls);
    return ec == null ? null : ec.getSuperClassName(efm);
  }

  /** Class token of an external class. */
  int classToken(String cls) {
    // A class of this package gives its own token, so the method also serves internal classes.
    JcClass c = pkg.getClass(cls);
    if (c != null) {
      return c.token;
    }
    EfClass ec = extClass(cls);
    return ec == null ? -1 : ec.getToken();
  }

  private boolean isInterface(String cls) {
    JcClass c = pkg.getClass(cls);
    if (c != null) {
      return c.isInterfaceType();
    }
    EfClass ec = extClass(cls);
    return ec != null && ec.isInterfaceType();
  }

  /** Direct and inherited interfaces of a class or interface, each once. */
  private Vector<String> allInterfaces(String cls) {
    // The first loop gathers the direct interfaces of cls and, for a class, of every superclass;
    // for an interface it stops after cls. The queue then adds superinterfaces breadth first, the
    // contains check dropping repeats. E.g. A implements I, its superclass B implements J, J
    // extends I: work starts [I, J] and the result is [I, J].
    Vector<String> v = new Vector<String>();
    Vector<String> work = new Vector<String>();
    for (String s = cls; s != null; s = isInterface(s) ? null : superOf(s)) {
      ClassNode cn = nodes.get(s);
      if (cn != null) {
        work.addAll(cn.interfaces);
      } else {
        EfClass ec = extClass(s);
        // An unavailable external class ends the walk; the interfaces found so far are kept.
        if (ec == null) {
          break;
        }
        for (String i : ec.getInterfaceNames()) work.addElement(i);
      }
    }
    while (!work.isEmpty()) {
      String i = work.remove(0);
      if (!v.contains(i)) {
        v.addElement(i);
        ClassNode cn = nodes.get(i);
        if (cn != null) {
          work.addAll(cn.interfaces);
        } else {
          EfClass ec = extClass(i);
          if (ec != null) {
            for (String s : ec.getInterfaceNames()) work.addElement(s);
          }
        }
      }
    }
    return v;
  }

  /**
   * Interfaces first, then each class after its superclass, both in class file order; class
   * tokens go to the public ones in that order.
   */
  private void buildClasses() throws ConverterException {
    // Interfaces go first, in read order.
    Vector<ClassNode> order = new Vector<ClassNode>();
    for (ClassNode cn : readOrder) {
      if ((cn.access & Opcodes.ACC_INTERFACE) != 0) {
        order.addElement(cn);
      }
    }
    // Each pass adds, in read order, the classes whose superclass is already placed or is not a
    // class of this package. E.g. read order C, B, A with C extends B and B extends A: the first
    // pass adds A, the second B, the third C.
    while (order.size() < readOrder.size()) {
      for (ClassNode cn : readOrder) {
        if (!order.contains(cn) && (cn.superName == null || !nodes.containsKey(cn.superName)
                                    || order.contains(nodes.get(cn.superName)))) {
          order.addElement(cn);
        }
      }
    }
    // With this_exp_provided the package's own earlier export file must load; if it does not,
    // conversion stops at once with no Notifier report from here.
    if (cp.this_exp_provided) {
      try {
        oldExp = efm.getExportFile(pkgName);
      } catch (Exception e) {
        throw new ConverterException();
      }
    }
    Vector<JcClass> exported = new Vector<JcClass>();
    for (ClassNode cn : order) {
      String superName = cn.superName;
      // Interface class files name java/lang/Object as superclass; that is dropped, so an
      // interface has no superclass here.
      if ((cn.access & Opcodes.ACC_INTERFACE) != 0 && "java/lang/Object".equals(superName)) {
        superName = null;
      }
      JcClass c = new JcClass(cn.name, superName, cn.access & ~Opcodes.ACC_SUPER);
      if (c.isPublic()) {
        exported.addElement(c);
      }
      pkg.classes.addElement(c);
    }
    // Only public classes and interfaces get class tokens, and more than 256 tokens is reported.
    if (number(null, exported) > 256) {
      Notifier.error("convert.11", pkgName.replace('/', '.'));
    }
    // A second pass, after every JcClass exists, since allInterfaces, isInterface and the import
    // checks look up classes of this package.
    for (JcClass c : pkg.getClasses()) {
      ClassNode cn = nodes.get(c.getClassName());
      if (c.getSuperClassName() != null) {
        importClass(c.getSuperClassName());
      }
      Vector<String> all = allInterfaces(c.getClassName());
      c.interfaces = cn.interfaces.toArray(new String[0]);
      c.allInterfaces = all.toArray(new String[0]);
      Vector<String> pub = new Vector<String>();
      for (String i : all) {
        JcClass ic = pkg.getClass(i);
        // Only non-public interfaces of this package are left out; an interface of another package
        // is kept without any visibility check.
        if (ic == null || ic.isPublic()) {
          pub.addElement(i);
        }
      }
      c.publicInterfaces = pub.toArray(new String[0]);
      // Shareable when any direct or inherited interface is javacard/framework/Shareable, or when
      // the class is that interface itself.
      c.shareable = all.contains("javacard/framework/Shareable") || c.getClassName().equals("javacard/framework/Shareable");
      c.remote = all.contains("java/rmi/Remote");
      buildMembers(c, cn);
    }
    // Stops before the tables are built if member numbering or a static initializer reported
    // errors.
    checkErrors();
    for (JcClass c : pkg.getClasses()) {
      if (c.isInterfaceType()) {
        continue;
      }
      // Interfaces get no method tables. Building a class's public table here also gives its
      // virtual methods their tokens, the superclass table being built first by recursion or taken
      // from the memo.
      Vector<MethodDefinition> pt = publicTable(c.getClassName());
      c.publicTable = new JcMethodTable(pt.toArray(new MethodDefinition[0]));
      c.packageTable = new JcMethodTable(packageTable(c.getClassName()).toArray(new MethodDefinition[0]));
      // Each table is limited to 128 entries, e.g. a class that inherits 100 public methods and
      // adds 30 new ones has 130 and is reported.
      if (pt.size() > 128 || c.packageTable.getMethods().length > 128) {
        Notifier.error("convert.11", c.getClassName().replace('/', '.'));
      }
      Vector<JcImplementedInterfaceInfo> infos = new Vector<JcImplementedInterfaceInfo>();
      // For each implemented interface, idx[k] is the public token of the method implementing the
      // interface's k-th method; a method with no entry in the public table is reported as
      // convert.8.
      for (String i : c.allInterfaces) {
        MethodDefinition[] ims = interfaceMethods(i);
        int[] idx = new int[ims.length];
        for (int k = 0; k < ims.length; k++) {
          idx[k] = find(pt, ims[k].getMethodName(), ims[k].getMethodDescriptor());
          if (idx[k] < 0) {
            Notifier.error("convert.8", c.getClassName().replace('/', '.'),
                           ims[k].getMethodName() + ims[k].getMethodDescriptor());
          }
        }
        infos.addElement(new JcImplementedInterfaceInfo(i, ims, idx));
      }
      c.interfaceInfos = infos.toArray(new JcImplementedInterfaceInfo[0]);
    }
    // Each applet's install class must be in this package and declare install with the descriptor
    // ([BSB)V.
    for (AppletProfile a : pkg.applets) {
      JcClass c = pkg.getClass(a.install_class);
      if (c == null || c.getMethod("install", "([BSB)V") == null) {
        Notifier.error("convert.12", a.install_class.replace('/', '.'));
      }
    }
  }

  /**
   * Fields and methods with their static and instance tokens; the static initializer becomes
   * the initial values of the static fields.
   */
  private void buildMembers(JcClass c, ClassNode cn) {
    // A member counts as exported only if its class is public.
    boolean exported = c.isPublic();
    Vector<JcField> statics = new Vector<JcField>();
    Vector<JcField> instance = new Vector<JcField>();
    for (FieldNode fn : cn.fields) {
      JcField f = new JcField(fn.name, fn.desc, fn.access);
      boolean visible = exported && (fn.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0;
      if ((fn.access & Opcodes.ACC_STATIC) != 0) {
        // A static final field with a ConstantValue is a compile-time constant: it keeps its value
        // and gets no static token. Other static fields get a token only when visible, while every
        // instance field gets one.
        if ((fn.access & Opcodes.ACC_FINAL) != 0 && fn.value != null) {
          f.isConstant = true;
          f.value = fn.value;
        } else if (visible) {
          statics.addElement(f);
        }
      } else {
        instance.addElement(f);
      }
      c.fields.addElement(f);
    }
    // Instance field tokens: visible primitives (int ones taking two), visible references, then
    // the other references and the other primitives; with -exportmap the fields of the old
    // export file keep their tokens and the others follow.
    int t = 0;
    // Old tokens are placed first so that t starts past the highest one kept; an int takes two
    // slots, e.g. old tokens 0 for a byte and 3 for an int leave t at 5.
    for (JcField f : instance) {
      int old = oldToken(c.getClassName(), f);
      if (old >= 0) {
        f.token = old;
        t = Math.max(t, old + (f.getFieldDescriptor().equals("I") ? 2 : 1));
      }
    }
    // Six passes in group order give tokens, in field order within a group, to the fields that
    // still have a negative token. E.g. a public short s, a private int i and a public Object o
    // get s=0, o=1 and i=2, i also taking 3.
    for (int group = 0; group < 6; group++) {
      for (JcField f : instance) {
        boolean visible = (f.getAccessFlags() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0;
        char ch = f.getFieldDescriptor().charAt(0);
        boolean ref = ch == 'L' || ch == '[';
        int g = visible ? (ref ? 2 : (ch == 'I' ? 1 : 0)) : (ref ? 3 : (ch == 'I' ? 5 : 4));
        if (g == group && f.token < 0) {
          f.token = t;
          t += ch == 'I' ? 2 : 1;
        }
      }
    }
    // Instance tokens must end below 256, and at most 256 static field tokens may be used.
    if (t > 255 || number(c.getClassName(), statics) > 256) {
      Notifier.error("convert.11", c.getClassName().replace('/', '.'));
    }
    Vector<JcMethod> numbered = new Vector<JcMethod>();
    for (MethodNode mn : cn.methods) {
      // The static initializer is consumed by staticInit and gets no JcMethod.
      if (mn.name.equals("<clinit>")) {
        staticInit(c, mn);
        continue;
      }
      JcMethod m = new JcMethod(cn.name, mn.name, mn.desc, mn.access);
      // Here only interface methods, and visible static methods and constructors of a public
      // class, are numbered; virtual methods get their tokens later from publicTable and
      // packageTable.
      if (c.isInterfaceType() || (((mn.access & Opcodes.ACC_STATIC) != 0 || mn.name.equals("<init>"))
          && exported && (mn.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0)) {
        numbered.addElement(m);
      }
      c.methods.addElement(m);
    }
    // An interface may use at most 128 method tokens, a class at most 256.
    if (number(c.getClassName(), numbered) > (c.isInterfaceType() ? 128 : 256)) {
      Notifier.error("convert.11", c.getClassName().replace('/', '.'));
    }
  }

  /**
   * Takes constant stores (push; putstatic) and constant arrays (push n; newarray; then dup,
   * index, value, store per element; putstatic) of the class's own static fields; any other
   * static initializer is outside the subset.
   */
  private void staticInit(JcClass c, MethodNode mn) {
    // stack simulates the constant pushes, and array holds the one array being filled until a
    // putstatic takes it. E.g. push 2; newarray; dup; push 0; push 7; bastore; dup; push 1; push
    // 9; bastore; putstatic a stores {7, 9} in a.
    Vector<Integer> stack = new Vector<Integer>();
    int[] array = null;
    for (AbstractInsnNode in = mn.instructions.getFirst(); in != null; in = in.getNext()) {
      int op = in.getOpcode();
      Integer k = Translator.constantOf(in);
      // Negative opcodes are ASM's labels, line numbers and frames, which are not instructions;
      // DUP is skipped because the array being filled is kept in array, not on the stack.
      if (op < 0 || op == Opcodes.RETURN || op == Opcodes.DUP) {
        continue;
      } else if (k != null) {
        stack.addElement(k);
      } else if (op == Opcodes.NEWARRAY && stack.size() == 1 && array == null) {
        array = new int[stack.remove(0).intValue()];
      } else if (op >= Opcodes.IASTORE && op <= Opcodes.SASTORE && array != null && stack.size() == 2) {
        int v = stack.remove(1).intValue();
        array[stack.remove(0).intValue()] = v;
      } else if (op == Opcodes.PUTSTATIC && ((FieldInsnNode) in).owner.equals(c.getClassName())
                 && c.getField(((FieldInsnNode) in).name, ((FieldInsnNode) in).desc) != null
                 && stack.size() == (array == null ? 1 : 0)) {
        JcField f = c.getField(((FieldInsnNode) in).name, ((FieldInsnNode) in).desc);
        f.value = array == null ? stack.remove(0) : array;
        array = null;
      } else {
        Notifier.error("convert.9", c.getClassName().replace('/', '.'));
        return;
      }
    }
  }

  /**
   * The token of a class (cls null) or member in this package's own export file, with
   * -exportmap; else -1.
   */
  private int oldToken(String cls, Object o) {
    // With cls null, o is a JcClass and its class token is wanted; otherwise o is a JcField or
    // JcMethod of class cls.
    EfClass ec = oldExp == null ? null : oldExp.getClass(cls != null ? cls : ((JcClass) o).getClassName());
    if (ec == null) {
      return -1;
    }
    if (cls == null) {
      return ec.getToken();
    }
    if (o instanceof JcField) {
      EfField f = ec.getField(((JcField) o).getFieldName(), ((JcField) o).getFieldDescriptor());
      return f == null ? -1 : f.getToken();
    }
    EfMethod m = ec.getMethod(((JcMethod) o).getMethodName(), ((JcMethod) o).getMethodDescriptor());
    return m == null ? -1 : m.getToken();
  }

  /**
   * Numbers classes or members from 0 in order; with -exportmap those of the old export file
   * keep their tokens and the others follow the highest. Returns the number of tokens used.
   */
  private int number(String cls, Vector<?> items) {
    // The first pass makes next one past the highest kept old token, 0 when none; the second gives
    // the others next, next+1, and so on in list order. E.g. three items where only the second had
    // old token 4 get 5, 4 and 6, and 7 is returned.
    int next = 0;
    for (Object o : items) {
      next = Math.max(next, oldToken(cls, o) + 1);
    }
    for (Object o : items) {
      int t = oldToken(cls, o);
      t = t >= 0 ? t : next++;
      if (o instanceof JcClass) {
        ((JcClass) o).token = t;
      } else if (o instanceof JcField) {
        ((JcField) o).token = t;
      } else {
        ((JcMethod) o).token = t;
      }
    }
    return next;
  }

  private static int find(Vector<MethodDefinition> t, String name, String desc) {
    for (int i = 0; i < t.size(); i++) {
      MethodDefinition d = t.elementAt(i);
      // Null slots, left by gaps in tables built from export files, are passed over.
      if (d != null && d.getMethodName().equals(name) && d.getMethodDescriptor().equals(desc)) {
        return i;
      }
    }
    return -1;
  }

  private static boolean isVirtual(int access, String name) {
    // Neither static nor private, and not a constructor; the static flag also excludes <clinit>.
    return (access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0 && !name.equals("<init>");
  }

  /**
   * The public virtual method table of a class, index = token: the superclass's table, where
   * overriding methods take their token, then the new public and protected methods.
   */
  Vector<MethodDefinition> publicTable(String cls) {
    Vector<MethodDefinition> t = publicTables.get(cls);
    if (t != null) {
      return t;
    }
    t = new Vector<MethodDefinition>();
    JcClass c = pkg.getClass(cls);
    // For an external class, each class on the superclass chain puts its virtual methods at their
    // export-file tokens, walking upward, so the most derived declaration of a token wins and gaps
    // stay null.
    if (c == null) {
      for (String s = cls; s != null; s = superOf(s)) {
        EfClass ec = extClass(s);
        if (ec == null) {
          break;
        }
        for (EfMethod m : ec.getMethods()) {
          if (isVirtual(m.getAccessFlags(), m.getMethodName())) {
            while (t.size() <= m.getToken()) t.addElement(null);
            if (t.elementAt(m.getToken()) == null) {
              t.setElementAt(m, m.getToken());
            }
          }
        }
      }
    } else {
      if (c.getSuperClassName() != null) {
        // A copy of the superclass table, so an override replaces its entry at the inherited index
        // without changing the superclass's memoised table.
        t.addAll(publicTable(c.getSuperClassName()));
      }
      // an abstract class declares the interface methods it leaves to its subclasses as abstract
      for (String i : c.allInterfaces) {
        for (MethodDefinition d : interfaceMethods(i)) {
          // Only abstract classes get these; the added method is public and abstract, so the loop
          // below gives it a token.
          if (Modifier.isAbstract(c.getAccessFlags()) && find(t, d.getMethodName(), d.getMethodDescriptor()) < 0
              && c.getMethod(d.getMethodName(), d.getMethodDescriptor()) == null) {
            c.methods.addElement(new JcMethod(cls, d.getMethodName(), d.getMethodDescriptor(),
                                              Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT));
          }
        }
      }
      // overrides and, with -exportmap, the old tokens first; then the new methods
      for (int pass = 0; pass < 2; pass++) {
        for (JcMethod m : c.methods) {
          if (isVirtual(m.getAccessFlags(), m.getMethodName()) && m.token < 0
              && (m.getAccessFlags() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0) {
            // An override reuses the inherited index. A new method is placed at its old
            // export-file token in pass 0, and appended in pass 1 when it has none; a negative
            // m.token marks a method not yet placed. E.g. with a superclass table of size 5, one
            // override and one new method, the override keeps its index and the new one gets 5.
            int i = find(t, m.getMethodName(), m.getMethodDescriptor());
            if (i < 0) {
              i = pass == 0 ? oldToken(cls, m) : t.size();
            }
            if (i >= 0) {
              while (t.size() <= i) t.addElement(null);
              t.setElementAt(m, i);
              m.token = i;
            }
          }
        }
      }
    }
    // Cached only once complete; the superclass recursion runs first, so a superclass table is
    // complete before a subclass copies it.
    publicTables.put(cls, t);
    return t;
  }

  /** The package-visible virtual method table, inherited only from classes of this package. */
  Vector<MethodDefinition> packageTable(String cls) {
    Vector<MethodDefinition> t = packageTables.get(cls);
    if (t != null) {
      return t;
    }
    t = new Vector<MethodDefinition>();
    // A class of another package contributes nothing, so inheritance stops at the first superclass
    // outside this package.
    JcClass c = pkg.getClass(cls);
    if (c != null) {
      if (c.getSuperClassName() != null) {
        t.addAll(packageTable(c.getSuperClassName()));
      }
      for (JcMethod m : c.methods) {
        // Only non-private methods that are neither public nor protected go here, and an override
        // replaces the inherited entry at its index. The token sets the 0x80 bit above the index,
        // e.g. the third entry gets 0x82.
        if (isVirtual(m.getAccessFlags(), m.getMethodName())
            && (m.getAccessFlags() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) == 0) {
          int i = find(t, m.getMethodName(), m.getMethodDescriptor());
          if (i < 0) {
            i = t.size();
            t.addElement(m);
          }
          t.setElementAt(m, i);
          m.token = 0x80 | i;
        }
      }
    }
    packageTables.put(cls, t);
    return t;
  }

  /** The methods an interface declares, in token order. */
  MethodDefinition[] interfaceMethods(String i) {
    // An interface of this package gives the methods stored in its JcClass.
    JcClass c = pkg.getClass(i);
    if (c != null) {
      return c.getMethods();
    }
    EfClass ec = extClass(i);
    if (ec == null) {
      return new MethodDefinition[0];
    }
    // An external interface's methods are placed at their tokens, so the array is indexed by
    // token; this needs the tokens to run 0 to length-1.
    EfMethod[] ms = ec.getMethods();
    MethodDefinition[] r = new MethodDefinition[ms.length];
    for (EfMethod m : ms) {
      r[m.getToken()] = m;
    }
    return r;
  }

  /**
   * A field reference: the constant pool entry names the class that declares the field, found
   * from the referenced class up through its superclasses. Null (reported) when not found.
   */
  JcConstantFieldRef fieldRef(String cls, String name, String desc, boolean isStatic, String where) {
    // Walks from cls up through its superclasses, passing over a class that lacks the field. An
    // unavailable external class returns null at once, with no convert.8 report. The pool entry
    // names the declaring class s, not cls: for B.f with f declared in A, it names A.
    for (String s = cls; s != null; s = superOf(s)) {
      JcClass c = pkg.getClass(s);
      int token;
      if (c != null) {
        JcField f = c.getField(name, desc);
        if (f == null) {
          continue;
        }
        token = f.token;
      } else {
        EfClass ec = extClass(s);
        if (ec == null) {
          return null;
        }
        EfField f = ec.getField(name, desc);
        if (f == null) {
          continue;
        }
        token = f.getToken();
      }
      return (JcConstantFieldRef) pkg.getConstantPool().add(new JcConstantFieldRef(s, name, desc, isStatic, token));
    }
    Notifier.error("convert.8", where, cls.replace('/', '.') + "." + name);
    return null;
  }

  /** The token of a static method or constructor of a class of another package. */
  int staticMethodToken(String cls, String name, String desc, String where) {
    // An unavailable class gives -1; a class that is found but lacks the method is reported as
    // convert.8.
    EfClass ec = extClass(cls);
    if (ec == null) {
      return -1;
    }
    EfMethod m = ec.getMethod(name, desc);
    if (m == null) {
      Notifier.error("convert.8", where, cls.replace('/', '.') + "." + name + desc);
      return -1;
    }
    return m.getToken();
  }

  /** The token of a virtual method: public table, then package table, then -1 (reported). */
  int virtualMethodToken(String cls, String name, String desc, String where) {
    // For an interface, the method's index in its token-indexed array is its token. Its
    // superinterfaces are then searched with where null, so the inner calls report nothing and
    // only this outer call reports.
    if (isInterface(cls)) {
      MethodDefinition[] ims = interfaceMethods(cls);
      for (int i = 0; i < ims.length; i++) {
        if (ims[i].getMethodName().equals(name) && ims[i].getMethodDescriptor().equals(desc)) {
          return i;
        }
      }
      for (String s : allInterfaces(cls)) {
        int i = virtualMethodToken(s, name, desc, null);
        if (i >= 0) {
          return i;
        }
      }
    } else {
      // A public or protected method's token is its index in the public table; a package-visible
      // one gets the 0x80 bit above its package table index, e.g. index 1 gives 0x81.
      int i = find(publicTable(cls), name, desc);
      if (i >= 0) {
        return i;
      }
      i = find(packageTable(cls), name, desc);
      if (i >= 0) {
        return 0x80 | i;
      }
    }
    if (where != null) {
      Notifier.error("convert.8", where, cls.replace('/', '.') + "." + name + desc);
    }
    return -1;
  }

  /** The interface that declares a method, as invokeinterface names it. */
  String declaringInterface(String cls, String name, String desc) {
    // Checks cls itself, then its superinterfaces in allInterfaces order; when none declares the
    // method, cls is returned unchanged.
    if (find(new Vector<MethodDefinition>(java.util.Arrays.asList(interfaceMethods(cls))), name, desc) >= 0) {
      return cls;
    }
    for (String s : allInterfaces(cls)) {
      if (find(new Vector<MethodDefinition>(java.util.Arrays.asList(interfaceMethods(s))), name, desc) >= 0) {
        return s;
      }
    }
    return cls;
  }
}

//EOF

package com.sun.javacard.converter;

import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcImport;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstant;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/*
 * JCA assembly syntax (what the converter writes, what jcasm.Parser reads).
 *
 * Lexical: one statement per line; words are separated by blanks; "//" starts a comment to the
 * end of the line; blank lines are ignored. Numbers are Integer.decode forms (12, -3, 0x1F).
 * Names are slash forms (a/b/C); descriptors are JVM forms ((S[B)V, [B, La/b/C;).
 * AID = 0xNN:0xNN:... (5..16 bytes). Version = major.minor.
 * <cref> = a class reference: "a/b/C" for a class of this package, "a/b/C@p.c" for a class of
 * an imported package (p = package token = 0-based position of its "import" line, c = class
 * token). "-" in a token position means "none" (written 0xFF). The assembler learns the tokens
 * of an external class from any a/b/C@p.c in the file and uses them for the plain a/b/C in
 * descriptors: every external class named in a field or method descriptor must appear at least
 * once with its tokens (if nowhere else, add a "classRef a/b/C@p.c" constant pool entry).
 *
 * File:
 *   package <name> <AID> <version> [int] {     // "int": the package uses int (CAP ACC_INT)
 *     import <name> <AID> <version>            // one per imported package, in token order
 *     applet <AID> <class>                      // install method = <class>.install([BSB)V
 *     constantPool {
 *       <index> <entry>                         // indexes 0,1,2,... in order (checked)
 *     }
 *     class ... { }                             // all interfaces first, then classes;
 *   }                                           // a superclass before its subclasses
 *
 * Constant pool entries (<tok> = the member's token):
 *   classRef <cref>
 *   instanceFieldRef <cref> <name> <desc> <tok>
 *   virtualMethodRef <cref> <name> <desc> <tok>
 *   superMethodRef <cref> <name> <desc> <tok>
 *   staticFieldRef <cref> <name> <desc> <tok|->   // internal: found by name; "-" allowed
 *   staticMethodRef <cref> <name> <desc> <tok|->  // (also constructors and private methods)
 * For an external static ref <tok> is the static field / static method token.
 *
 * Class (also interfaces, with the flag word "interface"):
 *   class <flags> <name> <token> [extends <cref>] {
 *     implements <cref> [<tok> ...]   // classes: every implemented interface (also inherited
 *                                     // ones) + the class's public method tokens that implement
 *                                     // its methods, in interface token order;
 *                                     // interfaces: every superinterface, no tokens
 *     publicMethodTable <base> <m|-> ...    // method tables from <base>, one entry per token
 *     packageMethodTable <base> <m|-> ...   // m = a/b/C.name(desc)R, a method of this package
 *     field <flags> <name> <desc> <tok|-> [= <value> | = { <v> <v> ... }]
 *     method <flags> <name> <desc> <tok|-> [<maxStack> <maxLocals> {
 *       ...body...
 *     }]                                    // no body for abstract and interface methods
 *   }
 * Class flags: public final abstract interface shareable remote.
 * Field/method flags: public private protected static final abstract (native, synchronized
 * etc. are not written). <maxLocals> is the CAP value: words of locals beyond the arguments;
 * nargs is computed from the descriptor (+1 for this). Fields: "static" marks static fields;
 * compile-time constants (static final primitives) are not written. "= value" gives a static
 * primitive its initial value; "= { ... }" gives a static primitive array field its initial
 * contents (the array's element type comes from <desc>).
 * Method token: virtual methods their virtual token; static methods and constructors their
 * static token (or - when not exported); private methods -.
 *
 * Body lines (in order):
 *   <label>:                       // a label, alone on its line or before an instruction
 *   line <n>                       // source line of the following instructions (-debug only)
 *   <mnemonic> [<operand> ...]     // Java Card bytecode mnemonics of the public VM spec
 *   catch <start> <end> <handler> <cpIndex|->   // handler entry, labels; "-" = finally (0);
 *                                  // write them innermost first; end label is exclusive
 * Operands: locals, constants, atype, dup_x/swap_x byte, nargs and tokens are numbers; CP
 * operands are constant pool indexes; branch targets are labels. Forms:
 *   sinc <local> <const>     invokeinterface <nargs> <cpIndex> <token>
 *   checkcast <atype> <cpIndex>       instanceof <atype> <cpIndex>
 *   stableswitch <default> <low> <high> <label> ...
 *   itableswitch <default> <low> <high> <label> ...
 *   slookupswitch <default> <npairs> <match> <label> ...
 *   ilookupswitch <default> <npairs> <match> <label> ...
 * Branches may be written in the short form (goto, ifeq, ...); the assembler uses the _w form
 * by itself when the offset does not fit in a byte (a _w form written stays _w).
 */
class JcaWriter {

  private Converter conv;
  private JcPackage pkg;
  private boolean debug;
  private PrintWriter out;
  private int nextToken = 0;

  JcaWriter(Converter conv, boolean debug) {
    this.conv = conv;
    this.pkg = conv.getJcPackage();
    this.debug = debug;
  }

  private static String aid(byte[] aid) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < aid.length; i++) {
      sb.append(i == 0 ? "0x" : ":0x").append(String.format("%02x", aid[i] & 0xFF));
    }
    return sb.toString();
  }

  private static String tok(int t) {
    return t < 0 ? "-" : String.valueOf(t);
  }

  private String cref(String cls) {
    if (conv.isInternal(cls)) {
      return cls;
    }
    return cls + "@" + pkg.getImportToken(com.sun.javacard.converter.util.Names.getPackageName(cls))
           + "." + conv.classToken(cls);
  }

  private static String flags(int f, boolean isClass) {
    StringBuffer sb = new StringBuffer();
    if (Modifier.isPublic(f)) sb.append("public ");
    if (Modifier.isPrivate(f)) sb.append("private ");
    if (Modifier.isProtected(f)) sb.append("protected ");
    if (Modifier.isStatic(f) && !isClass) sb.append("static ");
    if (Modifier.isFinal(f)) sb.append("final ");
    if (Modifier.isAbstract(f) && !(isClass && Modifier.isInterface(f))) sb.append("abstract ");
    if (Modifier.isInterface(f) && isClass) sb.append("interface ");
    return sb.toString();
  }

  void write(File f) throws IOException {
    out = new PrintWriter(new FileWriter(f));
    try {
      out.println("package " + pkg.getPackageName() + " " + aid(pkg.aid) + " " + pkg.majorVersion + "."
                  + pkg.minorVersion + (pkg.usesIntegers ? " int" : "") + " {");
      for (JcImport i : pkg.imports) {
        out.println("  import " + i.packageName + " " + aid(i.aid) + " " + i.majorVersion + "." + i.minorVersion);
      }
      for (AppletProfile a : pkg.applets) {
        out.println("  applet " + aid(a.aid) + " " + a.install_class);
      }
      out.println("  constantPool {");
      for (JcConstant c : pkg.getConstantPool().getConstants()) {
        out.println("    " + c.getIndex() + " " + entry(c));
      }
      out.println("  }");
      // classes that are not public take the tokens after the public ones
      for (JcClass c : pkg.getClasses()) {
        nextToken = Math.max(nextToken, c.token + 1);
      }
      for (JcClass c : pkg.getClasses()) {
        writeClass(c);
      }
      out.println("}");
    } finally {
      out.close();
    }
  }

  private String entry(JcConstant c) {
    if (c instanceof JcConstantClassRef) {
      return "classRef " + cref(((JcConstantClassRef) c).getClassName());
    }
    if (c instanceof JcConstantFieldRef) {
      JcConstantFieldRef f = (JcConstantFieldRef) c;
      boolean internal = conv.isInternal(f.getClassName());
      return (f.isStatic() ? "staticFieldRef " : "instanceFieldRef ") + cref(f.getClassName()) + " "
             + f.getFieldName() + " " + f.getDescriptor() + " " + tok(f.isStatic() && internal ? -1 : f.getToken());
    }
    JcConstantMethodRef m = (JcConstantMethodRef) c;
    String kind = m instanceof JcConstantSuperMethodRef ? "superMethodRef " : m.isStatic() ? "staticMethodRef "
                  : "virtualMethodRef ";
    return kind + cref(m.getClassName()) + " " + m.getMethodName() + " " + m.getDescriptor() + " " + tok(m.getToken());
  }

  private void writeTable(String name, MethodDefinition[] t, JcClass c, int mask) {
    int base = t.length;
    for (int i = t.length - 1; i >= 0; i--) {
      if (t[i] instanceof JcMethod && ((JcMethod) t[i]).getClassName().equals(c.getClassName())) {
        base = i;
      }
    }
    StringBuffer sb = new StringBuffer("    " + name + " " + base);
    for (int i = base; i < t.length; i++) {
      sb.append(' ');
      if (t[i] instanceof JcMethod) {
        JcMethod m = (JcMethod) t[i];
        sb.append(m.getClassName() + "." + m.getMethodName() + m.getMethodDescriptor());
      } else {
        sb.append('-');
      }
    }
    out.println(sb.toString());
  }

  private void writeClass(JcClass c) {
    String sup = c.getSuperClassName() == null ? "" : " extends " + cref(c.getSuperClassName());
    out.println("  class " + flags(c.getAccessFlags(), true) + (c.isShareableType() ? "shareable " : "")
                + (c.remote ? "remote " : "") + c.getClassName() + " " + (c.token < 0 ? nextToken++ : c.token) + sup + " {");
    if (c.isInterfaceType()) {
      for (String i : c.getSuperInterfaces()) {
        out.println("    implements " + cref(i));
      }
    } else {
      for (JcImplementedInterfaceInfo info : c.getImplementedInterfaceInfos()) {
        StringBuffer sb = new StringBuffer("    implements " + cref(info.getInterfaceName()));
        for (int i : info.getIndexes()) sb.append(' ').append(tok(i));
        out.println(sb.toString());
      }
      writeTable("publicMethodTable", c.getPublicMethodTable().getMethods(), c, 0);
      writeTable("packageMethodTable", c.getPackageMethodTable().getMethods(), c, 0x80);
    }
    for (JcField f : c.getFields()) {
      if (f.isConstant) {
        continue;
      }
      StringBuffer sb = new StringBuffer("    field " + flags(f.getAccessFlags(), false) + f.getFieldName() + " "
                                         + f.getFieldDescriptor() + " " + tok(f.token));
      if (f.value instanceof int[]) {
        sb.append(" = {");
        for (int v : (int[]) f.value) sb.append(' ').append(v);
        sb.append(" }");
      } else if (f.value != null) {
        sb.append(" = ").append(f.value);
      }
      out.println(sb.toString());
    }
    for (JcMethod m : c.getMethods()) {
      String head = "    method " + flags(m.getAccessFlags(), false) + m.getMethodName() + " "
                    + m.getMethodDescriptor() + " " + tok(m.token);
      if (Modifier.isAbstract(m.getAccessFlags()) || m.getCode() == null) {
        out.println(head);
      } else {
        out.println(head + " " + m.maxStack + " " + m.maxLocals + " {");
        writeBody(m);
        out.println("    }");
      }
    }
    out.println("  }");
  }

  private void writeBody(JcMethod m) {
    Hashtable<JcInstruction, String> labels = new Hashtable<JcInstruction, String>();
    JcInstruction last = null;
    int n = 0;
    for (JcInstruction j = m.getCode(); j != null; j = j.getNextInstr()) {
      last = j;
    }
    String endLabel = null;
    for (JcInstruction j = m.getCode(); j != null; j = j.getNextInstr()) {
      if (j instanceof JcInstrBranch) {
        for (JcInstruction t : ((JcInstrBranch) j).getTargets()) mark(labels, t);
      }
    }
    for (JcException e : m.getExceptions()) {
      mark(labels, e.start);
      mark(labels, e.handler);
      if (e.end == null) {
        endLabel = "L" + labels.size();
      } else {
        mark(labels, e.end);
      }
    }
    // number the labels in code order
    Hashtable<JcInstruction, String> names = new Hashtable<JcInstruction, String>();
    for (JcInstruction j = m.getCode(); j != null; j = j.getNextInstr()) {
      if (labels.containsKey(j)) names.put(j, "L" + n++);
    }
    if (endLabel != null) {
      endLabel = "L" + n;
    }
    for (JcException e : m.getExceptions()) {
      String type = e.getCatchTypeClassRef().getIndex() < 0 ? "-" : String.valueOf(e.getCatchTypeClassRef().getIndex());
      out.println("      catch " + names.get(e.start) + " " + (e.end == null ? endLabel : names.get(e.end)) + " "
                  + names.get(e.handler) + " " + type);
    }
    int line = -1;
    for (JcInstruction j = m.getCode(); j != null; j = j.getNextInstr()) {
      if (debug && j.getSourceLineNumber() >= 0 && j.getSourceLineNumber() != line) {
        line = j.getSourceLineNumber();
        out.println("      line " + line);
      }
      String label = names.get(j);
      out.println((label == null ? "      " : "    " + label + ": ") + instruction(j, names));
    }
    if (endLabel != null) {
      out.println("    " + endLabel + ":");
    }
  }

  private static void mark(Hashtable<JcInstruction, String> labels, JcInstruction j) {
    if (j != null) {
      labels.put(j, "");
    }
  }

  private static String instruction(JcInstruction j, Hashtable<JcInstruction, String> names) {
    StringBuffer sb = new StringBuffer(j.getMnemonic());
    int[] ops = j.getOperands();
    if (j instanceof JcInstrBranch) {
      JcInstruction[] t = ((JcInstrBranch) j).getTargets();
      sb.append(' ').append(names.get(t[0]));
      if (j.getMnemonic().endsWith("tableswitch")) {
        sb.append(' ').append(ops[0]).append(' ').append(ops[1]);
      } else if (j.getMnemonic().endsWith("lookupswitch")) {
        sb.append(' ').append(ops.length);
      }
      for (int i = 1; i < t.length; i++) {
        if (j.getMnemonic().endsWith("lookupswitch")) {
          sb.append(' ').append(ops[i - 1]);
        }
        sb.append(' ').append(names.get(t[i]));
      }
      return sb.toString();
    }
    if (j instanceof JcInstrClassRef) {
      JcConstantClassRef r = ((JcInstrClassRef) j).getClassRef();
      if (j.getMnemonic().equals("invokeinterface")) {
        return sb.append(' ').append(ops[0]).append(' ').append(r.getIndex()).append(' ').append(ops[1]).toString();
      }
      for (int op : ops) sb.append(' ').append(op);
      return sb.append(' ').append(r == null ? 0 : r.getIndex()).toString();
    }
    if (j instanceof JcInstrFieldRef) {
      return sb.append(' ').append(((JcInstrFieldRef) j).getFieldRef().getIndex()).toString();
    }
    if (j instanceof JcInstrMethodRef) {
      return sb.append(' ').append(((JcInstrMethodRef) j).getMethodRef().getIndex()).toString();
    }
    boolean packed = j.getMnemonic().equals("dup_x") || j.getMnemonic().equals("swap_x");
    for (int op : ops) {
      sb.append(' ').append(packed ? "0x" + Integer.toHexString(op) : String.valueOf(op));
    }
    return sb.toString();
  }
}

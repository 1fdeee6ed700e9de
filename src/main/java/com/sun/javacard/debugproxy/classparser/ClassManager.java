/*
 * Reads class files with BCEL into plain serializable records: ClassInfo for a class, MethodInfo
 * for each method and LocalInfo for each local variable. getClassInfo resolves a slash-separated
 * name through the SearchPath, parses it with loadClass and caches the result per manager.
 * JDBListener asks it for source files, line tables and local variable tables when the card VM has
 * none to give.
 */
package com.sun.javacard.debugproxy.classparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LineNumber;
import org.apache.bcel.classfile.LineNumberTable;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.SourceFile;
import org.apache.bcel.generic.Type;

/**
 * Reads class files into the symbolic information a card VM does not keep: source file, and per
 * method its line table and local variable table.
 */
public class ClassManager {

    /**
     * Class information by number; DebugInfo fills it and writes it out whole.
     */
    public static Hashtable<Integer, ClassInfo> classMap = new Hashtable<Integer, ClassInfo>();

    private SearchPath searchPath;
    /**
     * Holds only successful loads. A class that is missing or fails to parse is not cached, so
     * every later lookup for it searches and parses again.
     */
    private Hashtable<String, ClassInfo> loaded = new Hashtable<String, ClassInfo>();

    public ClassManager(SearchPath searchPath) {
        this.searchPath = searchPath;
    }

    /**
     * Parses one class file and closes the stream. typeTag is the JDWP TypeTag of the class.
     */
    public ClassInfo loadClass(String className, InputStream in, byte typeTag) throws IOException {
        try {
            // The file name given here is only a label for the parser; the bytes come from the
            // stream.
            JavaClass jc = new ClassParser(in, className + ".class").parse();
            ClassInfo ci = new ClassInfo();
            ci.name = className;
            ci.typeTag = typeTag;
            for (Attribute a : jc.getAttributes()) {
                if (a instanceof SourceFile) {
                    ci.sourceFile = ((SourceFile) a).getSourceFileName();
                }
            }
            for (Method m : jc.getMethods()) {
                MethodInfo mi = new MethodInfo();
                mi.name = m.getName();
                mi.signature = m.getSignature();
                // Slot 0 holds this for an instance method. getSize counts long and double as 2,
                // so a static (IJ)V gives 0+1+2=3 and an instance (D)V gives 1+2=3.
                mi.argCnt = m.isStatic() ? 0 : 1;
                for (Type t : m.getArgumentTypes()) {
                    mi.argCnt += t.getSize();
                }
                Code code = m.getCode();
                // Abstract and native methods have no Code, so codeLength stays 0 and lines and
                // locals stay null, which JDBListener treats as having no information.
                if (code != null) {
                    mi.codeLength = code.getCode().length;
                    LineNumberTable lnt = code.getLineNumberTable();
                    if (lnt != null) {
                        LineNumber[] lines = lnt.getLineNumberTable();
                        // Entries are stored flat, with the start pc at each even index and its
                        // line at the next odd index, so a table of 3 entries gives an array of 6.
                        mi.lines = new int[lines.length * 2];
                        for (int i = 0; i < lines.length; i++) {
                            mi.lines[2 * i] = lines[i].getStartPC();
                            mi.lines[2 * i + 1] = lines[i].getLineNumber();
                        }
                    }
                    LocalVariableTable lvt = code.getLocalVariableTable();
                    if (lvt != null) {
                        mi.locals = new Vector<LocalInfo>();
                        for (LocalVariable lv : lvt.getLocalVariableTable()) {
                            LocalInfo li = new LocalInfo();
                            li.name = lv.getName();
                            li.signature = lv.getSignature();
                            li.start = lv.getStartPC();
                            li.length = lv.getLength();
                            li.slot = lv.getIndex();
                            mi.locals.addElement(li);
                        }
                    }
                }
                ci.methods.addElement(mi);
            }
            return ci;
        } finally {
            // The stream is closed even when parsing throws, so callers must not reuse it.
            in.close();
        }
    }

    /**
     * The class of that slash-separated name from the search path, or null when it is not there.
     */
    public ClassInfo getClassInfo(String className) {
        ClassInfo ci = loaded.get(className);
        if (ci == null) {
            // resolve gives null when no path entry holds the class; a parse failure below also
            // ends in null rather than an exception.
            InputStream in = searchPath.resolve(className);
            if (in == null) {
                return null;
            }
            try {
                // 1 is the JDWP CLASS type tag, and every class loaded here gets it, interfaces
                // included.
                ci = loadClass(className, in, (byte) 1);
            } catch (IOException e) {
                return null;
            }
            loaded.put(className, ci);
        }
        return ci;
    }

    public static class ClassInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public byte typeTag;
        public String sourceFile;
        public Vector<MethodInfo> methods = new Vector<MethodInfo>();

        /**
         * A linear search that returns the first method matching both name and descriptor, which
         * tells overloads apart; it gives null when none matches.
         */
        public MethodInfo getMethod(String name, String signature) {
            for (MethodInfo mi : methods) {
                if (mi.name.equals(name) && mi.signature.equals(signature)) {
                    return mi;
                }
            }
            return null;
        }
    }

    public static class MethodInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String signature;
        /** Slots taken by the arguments, this included. */
        public int argCnt;
        public int codeLength;
        /** Pairs of start pc and line number; null without a LineNumberTable. */
        public int[] lines;
        /** Null without a LocalVariableTable. */
        public Vector<LocalInfo> locals;
    }

    public static class LocalInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String signature;
        /**
         * start and length are bytecode offsets within the method; JDBListener writes start out as
         * the JDWP code index.
         */
        public int start;
        public int length;
        public int slot;
    }
}

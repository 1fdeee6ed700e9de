/*
 * Parses a JCA file in two steps. The constructor reads the whole stream, drops // comments and
 * blank lines, splits each line into words and records its file line number. PackageDeclaration
 * then walks those word arrays through a shared static cursor (pos, w, wi). Each helper takes
 * words off the current line, and end() demands that the line be used up. Because all state is
 * static, only one parse can run at a time, and the constructor must run before
 * PackageDeclaration.
 */
package com.sun.javacard.jcasm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads a JCA file (the syntax described at the top of converter/JcaWriter) into a JCPackage. The
 * parser is used through static members: the constructor reads the input, PackageDeclaration parses
 * it.
 */
public class Parser {

    /**
     * Put into every error message; the parser itself never assigns it.
     */
    public static String inputSpec;

    /**
     * Parallel to FLAG_BITS: matching word i sets bit i.
     */
    private static final String[] FLAG_WORDS = { "public", "private", "protected", "static",
        "final", "interface", "abstract", "shareable", "remote" };
    private static final int[] FLAG_BITS = { JCClass.ACC_PUBLIC, JCClass.ACC_PRIVATE,
        JCClass.ACC_PROTECTED, JCClass.ACC_STATIC, JCClass.ACC_FINAL, JCClass.ACC_INTERFACE,
        JCClass.ACC_ABSTRACT, JCClass.ACC_SHAREABLE, JCClass.ACC_REMOTE };

    /**
     * lines and lineNumbers are parallel; pos is the index of the next line to load, so pos - 1 is
     * the current line.
     */
    private static Vector<String[]> lines;
    private static Vector<Integer> lineNumbers;
    private static int pos;
    // words of the current line and the index of the next word
    private static String[] w;
    private static int wi;

    /**
     * Resets all static state, so a new Parser replaces any earlier input. On an IOException the
     * error goes to Msg.error and the lines read so far are kept.
     */
    public Parser(InputStream stream) {
        lines = new Vector<String[]>();
        lineNumbers = new Vector<Integer>();
        pos = 0;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String s;
            int n = 0;
            while ((s = in.readLine()) != null) {
                n++;
                // Everything from the first // onward is cut, even inside a word, so "sload_0 //
                // x" becomes "sload_0".
                int c = s.indexOf("//");
                if (c >= 0) {
                    s = s.substring(0, c);
                }
                StringTokenizer st = new StringTokenizer(s);
                // Lines that end up empty are skipped, but n still counts them, so errors report
                // the real line in the file.
                if (st.countTokens() == 0) {
                    continue;
                }
                String[] words = new String[st.countTokens()];
                for (int i = 0; i < words.length; i++) {
                    words[i] = st.nextToken();
                }
                lines.addElement(words);
                lineNumbers.addElement(Integer.valueOf(n));
            }
            in.close();
        } catch (IOException e) {
            Msg.error(e);
        }
    }

    /**
     * Expects "package name aid major.minor [int] {", then body lines, then a line holding only
     * "}", with nothing after it.
     */
    public static JCPackage PackageDeclaration() throws ParseException {
        next();
        word("package");
        String name = word(null);
        AID aid = aid();
        int[] ver = version();
        boolean ints = false;
        if (peek("int")) {
            word("int");
            ints = true;
        }
        word("{");
        end();
        JCPackage pkg = new JCPackage(new PackageIdentifier(name, aid, ver[0], ver[1]), ints);
        // next() loads a line and returns its first word, and word(null) then consumes that same
        // word as the keyword. The constantPool and class branches skip the shared end() because
        // their helpers read up to and including their own closing line.
        while (!next().equals("}")) {
            String k = word(null);
            if (k.equals("import")) {
                String n = word(null);
                AID a = aid();
                ver = version();
                pkg.imports.addElement(new PackageIdentifier(n, a, ver[0], ver[1]));
            } else if (k.equals("applet")) {
                AID a = aid();
                pkg.applets.addElement(new AppletDeclarator(a, word(null)));
            } else if (k.equals("constantPool")) {
                word("{");
                end();
                constantPool(pkg);
                continue;
            } else if (k.equals("class")) {
                pkg.classes.addElement(classDeclaration());
                continue;
            } else {
                throw error(k);
            }
            end();
        }
        // The "}" was already loaded by the loop's next(); this consumes it.
        word("}");
        end();
        // Any line left after the closing brace is an error, reported with its first word.
        if (pos < lines.size()) {
            next();
            throw error(w[0]);
        }
        return pkg;
    }

    /**
     * Each entry line is "index kind classRef" plus "name desc token" for every kind except
     * classRef. Indexes must run 0, 1, 2 and so on, with no gaps, because each one is checked
     * against the current count.
     */
    private static void constantPool(JCPackage pkg) throws ParseException {
        while (!next().equals("}")) {
            int index = number();
            if (index != pkg.constants.size()) {
                throw error(w[0]);
            }
            String k = word(null);
            int kind = 1;
            // The search starts at 1 to skip the null slot; an unknown kind leaves kind equal to
            // KINDS.length.
            while (kind < JCConstant.KINDS.length && !JCConstant.KINDS[kind].equals(k)) {
                kind++;
            }
            if (kind == JCConstant.KINDS.length) {
                throw error(k);
            }
            String cref = word(null);
            // A class entry carries no name or descriptor, and its token is 0.
            if (kind == 1) {
                pkg.constants.addElement(new JCConstant(kind, cref, null, null, 0));
            } else {
                String name = word(null);
                String desc = word(null);
                pkg.constants.addElement(new JCConstant(kind, cref, name, desc, token()));
            }
            end();
        }
        word("}");
        end();
    }

    /**
     * Expects "[flags] name token [extends superRef] {"; the flags come first because flags()
     * stops at the first word that is not a flag.
     */
    private static JCClass classDeclaration() throws ParseException {
        int flags = flags();
        JCClass cls = new JCClass(word(null), flags, number());
        if (peek("extends")) {
            word("extends");
            cls.superRef = word(null);
        }
        word("{");
        end();
        while (!next().equals("}")) {
            String k = word(null);
            if (k.equals("implements")) {
                cls.interfaces.addElement(word(null));
                // For "implements a/b/I 0 1 2", numbers() takes the rest of the line, giving {0,
                // 1, 2}.
                cls.interfaceTokens.addElement(numbers());
            } else if (k.equals("publicMethodTable")) {
                cls.publicBase = number();
                // The table entries use up the rest of the line, so the end() that follows passes.
                while (wi < w.length) {
                    cls.publicTable.addElement(word(null));
                }
            } else if (k.equals("packageMethodTable")) {
                cls.packageBase = number();
                while (wi < w.length) {
                    cls.packageTable.addElement(word(null));
                }
            } else if (k.equals("field")) {
                cls.fields.addElement(field());
            } else if (k.equals("method")) {
                cls.methods.addElement(method());
                // method() consumes its own lines, including the closing brace, so end() must not
                // run again here.
                continue;
            } else {
                throw error(k);
            }
            end();
        }
        word("}");
        end();
        return cls;
    }

    /**
     * Expects "flags name desc token" and an optional "= n" or "= { n ... }". value is an Integer
     * in the first case and an int[] in the second.
     */
    private static JCField field() throws ParseException {
        int flags = flags();
        String name = word(null);
        String desc = word(null);
        int token = token();
        Object value = null;
        if (peek("=")) {
            word("=");
            // numbers() stops at "}", which word("}") then requires, so "= { 1 2 3 }" gives int[]
            // {1, 2, 3}.
            if (peek("{")) {
                word("{");
                value = numbers();
                word("}");
            } else {
                value = Integer.valueOf(number());
            }
        }
        return new JCField(flags, name, desc, token, value);
    }

    private static JCMethod method() throws ParseException {
        int flags = flags();
        String name = word(null);
        JCMethod m = new JCMethod(flags, name, word(null), token());
        // A line that ends after the token declares a method with no body: no instructions, and
        // maxStack and maxLocals stay 0.
        if (wi == w.length) {
            end();
            return m;
        }
        m.maxStack = number();
        m.maxLocals = number();
        word("{");
        end();
        while (!next().equals("}")) {
            // Taken before the words are consumed; it is the file line of the line next() just
            // loaded.
            int n = lineNumbers.elementAt(pos - 1).intValue();
            String k = word(null);
            // "L1: sload_0" gives two entries, the label "L1" and then the instruction. A lone
            // "L1:" gives only the label. The length check makes a bare ":" be treated as a
            // mnemonic.
            if (k.endsWith(":") && k.length() > 1) {
                m.instructions.addElement(new JCInstruction(k.substring(0, k.length() - 1), 0, null, null, n));
                if (wi == w.length) {
                    continue;
                }
                k = word(null);
            }
            if (k.equals("line")) {
                m.instructions.addElement(new JCInstruction(null, number(), null, null, n));
            } else if (k.equals("catch")) {
                // Reads the start, end and handler labels and the catch type, in that order; the
                // type "-" becomes null.
                String[] h = new String[] { word(null), word(null), word(null), word(null) };
                if (h[3].equals("-")) {
                    h[3] = null;
                }
                m.handlers.addElement(h);
            } else {
                // Every remaining word becomes an operand, so an instruction with no operands gets
                // an empty array.
                String[] ops = new String[w.length - wi];
                for (int i = 0; i < ops.length; i++) {
                    ops[i] = word(null);
                }
                m.instructions.addElement(new JCInstruction(null, 0, k, ops, n));
            }
            end();
        }
        word("}");
        end();
        return m;
    }

    // moves to the next line and returns its first word
    private static String next() throws ParseException {
        // Running past the last line means a closing brace is missing; the parser.2 message names
        // only the input.
        if (pos >= lines.size()) {
            throw new ParseException(Msg.getMessage("parser.2", new Object[] { inputSpec }));
        }
        w = lines.elementAt(pos++);
        wi = 0;
        return w[0];
    }

    private static boolean peek(String s) {
        return wi < w.length && w[wi].equals(s);
    }

    // the next word, which must be s unless s is null
    private static String word(String s) throws ParseException {
        // A missing word gives the parser.3 message, which has no "found" text.
        if (wi >= w.length) {
            throw error(null);
        }
        if (s != null && !w[wi].equals(s)) {
            throw error(w[wi]);
        }
        return w[wi++];
    }

    private static void end() throws ParseException {
        if (wi < w.length) {
            throw error(w[wi]);
        }
    }

    /**
     * Integer.decode takes decimal, 0x or # hex, and a leading 0 for octal: "0x10" gives 16 and
     * "010" gives 8. On failure wi steps back to the bad word.
     */
    private static int number() throws ParseException {
        String s = word(null);
        try {
            return Integer.decode(s).intValue();
        } catch (NumberFormatException e) {
            wi--;
            throw error(s);
        }
    }

    // the remaining numbers of the line, up to a "}"
    private static int[] numbers() throws ParseException {
        Vector<Integer> v = new Vector<Integer>();
        while (wi < w.length && !w[wi].equals("}")) {
            v.addElement(Integer.valueOf(number()));
        }
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = v.elementAt(i).intValue();
        }
        return a;
    }

    // a token, or - (0xFF)
    private static int token() throws ParseException {
        // A "-" in place of a token gives 0xFF.
        if (peek("-")) {
            wi++;
            return 0xFF;
        }
        return number();
    }

    /**
     * Reads leading flag words in any order and stops at the first word that is not a flag.
     * "public static foo" gives 0x0009 and leaves wi on "foo". A repeated word just sets its bit
     * again.
     */
    private static int flags() throws ParseException {
        int flags = 0;
        boolean found = true;
        while (found && wi < w.length) {
            found = false;
            for (int i = 0; i < FLAG_WORDS.length; i++) {
                if (w[wi].equals(FLAG_WORDS[i])) {
                    flags |= FLAG_BITS[i];
                    wi++;
                    found = true;
                    break;
                }
            }
        }
        return flags;
    }

    /**
     * The AID is bytes joined by colons, so "0x01:0x02:0x03:0x04:0x05" gives 5 bytes. Each value
     * keeps only its low 8 bits. Any bad part empties the array, so it fails the 5 to 16 length
     * check and the whole word is reported.
     */
    private static AID aid() throws ParseException {
        String s = word(null);
        StringTokenizer st = new StringTokenizer(s, ":");
        byte[] b = new byte[st.countTokens()];
        try {
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.decode(st.nextToken()).intValue();
            }
        } catch (NumberFormatException e) {
            b = new byte[0];
        }
        if (b.length < 5 || b.length > 16) {
            wi--;
            throw error(s);
        }
        return new AID(b);
    }

    /**
     * "1.2" gives {1, 2}. With no dot, indexOf returns -1 and substring throws. That
     * RuntimeException, like a parseInt failure, becomes a parse error on the whole word.
     */
    private static int[] version() throws ParseException {
        String s = word(null);
        int dot = s.indexOf('.');
        try {
            return new int[] { Integer.parseInt(s.substring(0, dot)), Integer.parseInt(s.substring(dot + 1)) };
        } catch (RuntimeException e) {
            wi--;
            throw error(s);
        }
    }

    /**
     * The line number comes from pos - 1, the line next() loaded last, so errors always cite the
     * current line.
     */
    private static ParseException error(String found) {
        int n = lineNumbers.elementAt(pos - 1).intValue();
        if (found == null) {
            return new ParseException(Msg.getMessage("parser.3", new Object[] { inputSpec, String.valueOf(n) }));
        }
        return new ParseException(Msg.getMessage("parser.1", new Object[] { inputSpec, String.valueOf(n), found }));
    }
}

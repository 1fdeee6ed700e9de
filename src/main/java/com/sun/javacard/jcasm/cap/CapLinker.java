/*
 * Turns the assembler's package model into the bytes and offsets that the CAP components need.
 * link runs first: it records the package and class tokens of external classes and assembles every
 * method body into bytes with resolved branch offsets. It then assigns offsets to methods in the
 * Method component, to classes in the Class component and to static fields in the static field
 * image, and finally resolves every reference once so that unresolved ones are reported through
 * Msg. classRef, constant, tableEntry and methodOffset read the offsets that link stored on the
 * JCClass, JCMethod and JCField objects, so link must run before any component writer calls them.
 * The opcode table and the external-class map are static and shared by all calls.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCConstant;
import com.sun.javacard.jcasm.JCField;
import com.sun.javacard.jcasm.JCInstruction;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Assembles the method bodies (labels, short or wide branches) and lays out the Method, Class and
 * StaticField components, so that offsets are known; resolves class references and tokens for
 * the components. Errors go through Msg and count in Globals.
 */
public class CapLinker {

    // mnemonic and operand format by opcode. b s i: 1, 2, 4 byte constants; u: unsigned byte;
    // c C: 1 and 2 byte constant pool index; j J: 1 and 2 byte branch; T t K k: stableswitch,
    // itableswitch, slookupswitch, ilookupswitch
    private static final String[] OPS = { "nop", "aconst_null",
        "sconst_m1", "sconst_0", "sconst_1", "sconst_2", "sconst_3", "sconst_4", "sconst_5",
        "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3", "iconst_4", "iconst_5",
        "bspush b", "sspush s", "bipush b", "sipush s", "iipush i", "aload u", "sload u", "iload u",
        "aload_0", "aload_1", "aload_2", "aload_3", "sload_0", "sload_1", "sload_2", "sload_3",
        "iload_0", "iload_1", "iload_2", "iload_3", "aaload", "baload", "saload", "iaload",
        "astore u", "sstore u", "istore u", "astore_0", "astore_1", "astore_2", "astore_3",
        "sstore_0", "sstore_1", "sstore_2", "sstore_3", "istore_0", "istore_1", "istore_2",
        "istore_3", "aastore", "bastore", "sastore", "iastore", "pop", "pop2", "dup", "dup2",
        "dup_x u", "swap_x u", "sadd", "iadd", "ssub", "isub", "smul", "imul", "sdiv", "idiv",
        "srem", "irem", "sneg", "ineg", "sshl", "ishl", "sshr", "ishr", "sushr", "iushr", "sand",
        "iand", "sor", "ior", "sxor", "ixor", "sinc ub", "iinc ub", "s2b", "s2i", "i2b", "i2s",
        "icmp", "ifeq j", "ifne j", "iflt j", "ifge j", "ifgt j", "ifle j", "ifnull j",
        "ifnonnull j", "if_acmpeq j", "if_acmpne j", "if_scmpeq j", "if_scmpne j", "if_scmplt j",
        "if_scmpge j", "if_scmpgt j", "if_scmple j", "goto j", "jsr J", "ret u", "stableswitch T",
        "itableswitch t", "slookupswitch K", "ilookupswitch k", "areturn", "sreturn", "ireturn",
        "return", "getstatic_a C", "getstatic_b C", "getstatic_s C", "getstatic_i C",
        "putstatic_a C", "putstatic_b C", "putstatic_s C", "putstatic_i C", "getfield_a c",
        "getfield_b c", "getfield_s c", "getfield_i c", "putfield_a c", "putfield_b c",
        "putfield_s c", "putfield_i c", "invokevirtual C", "invokespecial C", "invokestatic C",
        "invokeinterface uCu", "new C", "newarray u", "anewarray C", "arraylength", "athrow",
        "checkcast uC", "instanceof uC", "sinc_w us", "iinc_w us", "ifeq_w J", "ifne_w J",
        "iflt_w J", "ifge_w J", "ifgt_w J", "ifle_w J", "ifnull_w J", "ifnonnull_w J",
        "if_acmpeq_w J", "if_acmpne_w J", "if_scmpeq_w J", "if_scmpne_w J", "if_scmplt_w J",
        "if_scmpge_w J", "if_scmpgt_w J", "if_scmple_w J", "goto_w J", "getfield_a_w C",
        "getfield_b_w C", "getfield_s_w C", "getfield_i_w C", "getfield_a_this c",
        "getfield_b_this c", "getfield_s_this c", "getfield_i_this c", "putfield_a_w C",
        "putfield_b_w C", "putfield_s_w C", "putfield_i_w C", "putfield_a_this c",
        "putfield_b_this c", "putfield_s_this c", "putfield_i_this c" };

    // a short branch opcode plus WIDE is its _w form
    private static final int WIDE = 56;

    /**
     * Maps each mnemonic (the OPS entry up to its space) to its opcode, which is its index in OPS;
     * format and size only work for mnemonics found here.
     */
    private static Hashtable<String, Integer> opcodes;

    // tokens "p.c" of external classes by name, from every a/b/C@p.c of the file
    private static Hashtable<String, String> external = new Hashtable<String, String>();

    /**
     * Each phase walks the classes in Class component order (interfaces first), so offsets grow in
     * the same order in which the components emit their items.
     */
    public static void link(JCPackage pkg) {
        // The map is static, so it is replaced here to drop the names learned from a previously
        // linked package.
        external = new Hashtable<String, String>();
        for (int i = 0; i < pkg.constants.size(); i++) {
            learn(pkg.constants.elementAt(i).classRef);
        }
        Vector<JCClass> classes = classes(pkg);
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            learn(cls.superRef);
            for (int j = 0; j < cls.interfaces.size(); j++) {
                learn(cls.interfaces.elementAt(j));
            }
            for (int j = 0; j < cls.methods.size(); j++) {
                // Assembling comes before layout because each method's offset depends on the code
                // length of the methods before it.
                assemble(cls, cls.methods.elementAt(j));
            }
        }

        // Method component: handler_count, the handlers, then the methods
        int handlers = 0;
        // Counts the handlers of all methods, those of interfaces included, because the whole
        // handler table comes before the first method.
        for (int i = 0; i < classes.size(); i++) {
            for (int j = 0; j < classes.elementAt(i).methods.size(); j++) {
                handlers += classes.elementAt(i).methods.elementAt(j).handlers.size();
            }
        }
        // One handler_count byte plus eight bytes per handler; with three handlers the first
        // method starts at offset 25.
        int offset = 1 + 8 * handlers;
        handlers = 0;
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            // The loop condition skips interfaces entirely, so their methods get no offset or
            // handler index; handlerIndex is the running count of handlers of the methods laid out
            // before this one.
            for (int j = 0; j < cls.methods.size() && !cls.isInterface(); j++) {
                JCMethod m = cls.methods.elementAt(j);
                m.offset = offset;
                m.handlerIndex = handlers;
                handlers += m.handlers.size();
                // A method takes its 2- or 4-byte header plus its code; e.g. at offset 25 a method
                // with a 2-byte header and 10 code bytes puts the next one at 37.
                offset += header(m).length + m.code.length;
            }
        }

        // Class component: (2.2: an empty signature pool), the interfaces, then the classes
        offset = pkg.is22Package() ? 2 : 0;
        // In a 2.2 package the Class component opens with a 2-byte signature pool length of 0,
        // which ClassComponent.writeInfo writes as well, so the first class sits at 2.
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            cls.offset = offset;
            if (cls.isInterface()) {
                // An interface_info is its flags/count byte plus a 2-byte class_ref per
                // superinterface.
                offset += 1 + 2 * cls.interfaces.size();
            } else {
                // Ten fixed bytes (flags byte, 2-byte super class ref and seven one-byte fields)
                // plus 2 bytes per virtual method table entry; these sums must match
                // ClassComponent.writeInfo or every later class_ref is off. E.g. 3 public and 1
                // package entries give 18 bytes.
                offset += 10 + 2 * (cls.publicTable.size() + cls.packageTable.size());
                for (int j = 0; j < cls.interfaces.size(); j++) {
                    // Each implemented interface adds its 2-byte class_ref, a count byte and one
                    // byte per method token.
                    offset += 3 + cls.interfaceTokens.elementAt(j).length;
                }
            }
        }

        // StaticField image, in its four segments
        Vector<JCField>[] segments = staticFields(pkg);
        // Offsets run on across the four segments, so a field's offset is the total size of all
        // fields before it in staticFields order; e.g. a short then an int put the next field at
        // 6.
        offset = 0;
        for (int i = 0; i < segments.length; i++) {
            for (int j = 0; j < segments[i].size(); j++) {
                JCField f = segments[i].elementAt(j);
                f.offset = offset;
                offset += size(f.desc);
            }
        }

        // every reference resolves
        for (int i = 0; i < pkg.constants.size(); i++) {
            // These calls discard their results; they run here so that every unresolved class,
            // field, method or install reference is reported through Msg during linking.
            constant(pkg, pkg.constants.elementAt(i));
        }
        for (int i = 0; i < classes.size(); i++) {
            JCClass cls = classes.elementAt(i);
            if (cls.superRef != null) {
                classRef(pkg, cls.superRef);
            }
            for (int j = 0; j < cls.interfaces.size(); j++) {
                classRef(pkg, cls.interfaces.elementAt(j));
            }
            for (int j = 0; j < cls.publicTable.size(); j++) {
                tableEntry(pkg, cls.publicTable.elementAt(j));
            }
            for (int j = 0; j < cls.packageTable.size(); j++) {
                tableEntry(pkg, cls.packageTable.elementAt(j));
            }
            for (int j = 0; j < cls.fields.size(); j++) {
                // type resolves every class named inside a descriptor through classRef, so unknown
                // classes in field and method types are reported too.
                DescriptorComponent.type(pkg, cls.fields.elementAt(j).desc);
            }
            for (int j = 0; j < cls.methods.size(); j++) {
                DescriptorComponent.type(pkg, cls.methods.elementAt(j).desc);
            }
        }
        for (int i = 0; i < pkg.applets.size(); i++) {
            // Each applet class must declare install with descriptor ([BSB)V; installMethod
            // reports it otherwise.
            installMethod(pkg, pkg.applets.elementAt(i).getName());
        }
    }

    private static void learn(String cref) {
        if (cref != null && cref.indexOf('@') > 0) {
            external.put(cref.substring(0, cref.indexOf('@')), cref.substring(cref.indexOf('@') + 1));
        }
    }

    /**
     * The classes in Class component order: interfaces, then classes, each in file order.
     */
    static Vector<JCClass> classes(JCPackage pkg) {
        Vector<JCClass> v = new Vector<JCClass>();
        // Pass k 0 takes interfaces and pass 1 the rest, keeping file order within each; the
        // layout in link and every component writer rely on this order.
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < pkg.classes.size(); i++) {
                if (pkg.classes.elementAt(i).isInterface() == (k == 0)) {
                    v.addElement(pkg.classes.elementAt(i));
                }
            }
        }
        return v;
    }

    /**
     * The static fields in image order: arrays with initial contents, other references,
     * primitives with the default value, primitives with an initial value.
     */
    static Vector<JCField>[] staticFields(JCPackage pkg) {
        Vector<JCField>[] s = new Vector[] { new Vector<JCField>(), new Vector<JCField>(),
            new Vector<JCField>(), new Vector<JCField>() };
        Vector<JCClass> classes = classes(pkg);
        for (int i = 0; i < classes.size(); i++) {
            for (int j = 0; j < classes.elementAt(i).fields.size(); j++) {
                JCField f = classes.elementAt(i).fields.elementAt(j);
                if ((f.flags & JCClass.ACC_STATIC) != 0) {
                    boolean ref = f.desc.startsWith("L") || f.desc.startsWith("[");
                    // Index 0 for references with a value, 1 for other references, 2 for
                    // primitives without a value and 3 for primitives with one; e.g. a static int
                    // with an initial value goes to segment 3, a static byte[] without one to
                    // segment 1.
                    s[ref ? (f.value != null ? 0 : 1) : (f.value != null ? 3 : 2)].addElement(f);
                }
            }
        }
        return s;
    }

    // bytes of a field of the type: a reference or a primitive (an instance field uses
    // size / 2 cells, at least one)
    static int size(String desc) {
        // Only the first character counts: int takes 4 bytes, boolean and byte 1, and short,
        // references and arrays 2.
        char c = desc.charAt(0);
        return c == 'I' ? 4 : (c == 'Z' || c == 'B') ? 1 : 2;
    }

    /**
     * The method header: flags (ACC_ABSTRACT 4), max_stack, nargs, max_locals; the extended form
     * (ACC_EXTENDED 8) when a value does not fit in four bits.
     */
    static byte[] header(JCMethod m) {
        // nargs counts one slot for this on instance methods, then 2 slots per int parameter and 1
        // for any other, arrays included.
        int flags = (m.flags & JCClass.ACC_ABSTRACT) != 0 ? 4 : 0;
        int nargs = (m.flags & JCClass.ACC_STATIC) != 0 ? 0 : 1;
        String d = m.desc.substring(1, m.desc.indexOf(')'));
        // Example: the instance method (SI[BLa/C;)V gives 1 + 1 + 2 + 1 + 1 = 6. An array adds 1
        // because its first character is [, and the inner steps skip the element type or the class
        // name up to the semicolon.
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            nargs += c == 'I' ? 2 : 1;
            while (c == '[') {
                c = d.charAt(++i);
            }
            if (c == 'L') {
                i = d.indexOf(';', i);
            }
        }
        // Abstract methods have no code, so their stack and locals are written as 0.
        int stack = flags != 0 ? 0 : m.maxStack;
        int locals = flags != 0 ? 0 : m.maxLocals;
        // Any value above 15 switches to the 4-byte extended form with flag 8 set and one full
        // byte per value.
        if (stack > 15 || nargs > 15 || locals > 15) {
            return new byte[] { (byte) ((flags | 8) << 4), (byte) stack, (byte) nargs, (byte) locals };
        }
        // Compact form: flags and max_stack in the first byte, nargs and max_locals in the second;
        // e.g. stack 3, nargs 2 and locals 5 give 0x03 0x25.
        return new byte[] { (byte) (flags << 4 | stack), (byte) (nargs << 4 | locals) };
    }

    /**
     * Turns a method body into bytes: short branches whose target is out of reach become _w
     * branches until the sizes settle.
     */
    private static void assemble(JCClass cls, JCMethod m) {
        // Built on the first call; format and size are only reached from assemble, after this.
        if (opcodes == null) {
            opcodes = new Hashtable<String, Integer>();
            for (int i = 0; i < OPS.length; i++) {
                String s = OPS[i];
                opcodes.put(s.indexOf(' ') > 0 ? s.substring(0, s.indexOf(' ')) : s, Integer.valueOf(i));
            }
        }
        String where = cls.getName() + "." + m.name + m.desc;
        Vector<JCInstruction> code = m.instructions;
        Hashtable<String, JCInstruction> labels = new Hashtable<String, JCInstruction>();
        // Label lines are collected so branches and handlers can be resolved by name; a repeated
        // label keeps the last line.
        for (int i = 0; i < code.size(); i++) {
            JCInstruction in = code.elementAt(i);
            if (in.label != null) {
                labels.put(in.label, in);
            } else if (in.mnemonic != null && (opcodes.get(in.mnemonic) == null || size(in) < 0)) {
                // An unknown mnemonic is reported as linker.2, otherwise operands that do not fit
                // the format as linker.7; the unknown test runs first because size needs the
                // mnemonic in the table.
                Msg.error(opcodes.get(in.mnemonic) == null ? "linker.2" : "linker.7",
                          new Object[] { where, in.mnemonic });
                // A rejected instruction keeps its place but, with no mnemonic, takes 0 bytes and
                // is not emitted.
                in.mnemonic = null;
            }
        }
        // The first three entries of each handler are looked up as labels and the fourth, when
        // present, must parse as a number; the results are not used here, so this only reports bad
        // entries.
        for (int i = 0; i < m.handlers.size(); i++) {
            for (int j = 0; j < 3; j++) {
                target(labels, m.handlers.elementAt(i)[j], where);
            }
            if (m.handlers.elementAt(i)[3] != null) {
                number(m.handlers.elementAt(i)[3], where, "catch");
            }
        }
        // Branch relaxation: lay out the pcs, widen each short branch whose offset from its own pc
        // falls outside -128..127, and repeat, since each widening adds a byte and shifts later
        // pcs. wide is only ever set, never cleared, so the loop ends.
        boolean changed = true;
        int pc = 0;
        while (changed) {
            changed = false;
            pc = 0;
            for (int i = 0; i < code.size(); i++) {
                code.elementAt(i).pc = pc;
                pc += size(code.elementAt(i));
            }
            for (int i = 0; i < code.size(); i++) {
                JCInstruction in = code.elementAt(i);
                if (in.mnemonic != null && !in.wide && format(in).equals("j")) {
                    // Example: a branch at pc 10 to a label at pc 140 has d 130 and is widened to
                    // a 2-byte offset.
                    int d = target(labels, in.operands[0], where) - in.pc;
                    if (d < -128 || d > 127) {
                        in.wide = true;
                        changed = true;
                    }
                }
            }
        }
        // Code longer than 32767 bytes is reported, but still emitted below.
        if (pc > 0x7FFF) {
            Msg.error("linker.8", new Object[] { where });
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < code.size(); i++) {
            JCInstruction in = code.elementAt(i);
            // Labels and rejected instructions emit nothing.
            if (in.mnemonic == null) {
                continue;
            }
            String f = format(in);
            int op = opcodes.get(in.mnemonic).intValue();
            // A widened short branch is written as its _w opcode, e.g. ifeq at 96 becomes ifeq_w
            // at 152.
            out.write(in.wide ? op + WIDE : op);
            // The length test keeps out the empty format of an instruction without operands, which
            // indexOf would find at position 0.
            if (f.length() == 1 && "TtKk".indexOf(f) >= 0) {
                boolean table = f.equals("T") || f.equals("t");
                for (int k = 0; k < in.operands.length; k++) {
                    // Operand 0 is the default label; table switches then hold low, high and one
                    // label per case, lookup switches the pair count and then match/label pairs,
                    // so labels sit at k > 2 or at odd k > 1. Each label becomes a 2-byte offset
                    // from the switch's pc.
                    if (k == 0 || (table ? k > 2 : k > 1 && k % 2 == 1)) {
                        write(out, target(labels, in.operands[k], where) - in.pc, 2);
                    } else {
                        // Low, high and match values take 4 bytes in the int forms (t, k) and 2 in
                        // the short forms; a lookup's pair count always takes 2.
                        boolean wide = (f.equals("t") || f.equals("k")) && !(k == 1 && !table);
                        write(out, v(in, k, where), wide ? 4 : 2);
                    }
                }
                continue;
            }
            // Format character k describes operand k; size has already checked that the counts
            // match.
            for (int k = 0; k < f.length(); k++) {
                char c = f.charAt(k);
                if (c == 'j' || c == 'J') {
                    // Branch offsets count from the branch's own opcode; j takes 1 byte unless
                    // widened.
                    write(out, target(labels, in.operands[k], where) - in.pc, c == 'J' || in.wide ? 2 : 1);
                    continue;
                }
                if (c == 'c') {
                    // Records where each constant pool index lies in the code, 1-byte ones in
                    // byteRefs and 2-byte ones in byte2Refs; out.size() here is the offset from
                    // the start of this method's code.
                    m.byteRefs.addElement(Integer.valueOf(out.size()));
                } else if (c == 'C' && !(k == 1 && v(in, 0, where) >= 10 && v(in, 0, where) <= 13)) {
                    m.byte2Refs.addElement(Integer.valueOf(out.size()));
                }
                // i operands take 4 bytes, s and C 2, and b, u and c 1.
                write(out, v(in, k, where), c == 'i' ? 4 : (c == 's' || c == 'C') ? 2 : 1);
            }
        }
        m.code = out.toByteArray();
    }

    /**
     * Writes the low n bytes of v, high byte first; write keeps only the low 8 bits of its
     * argument, so negatives come out in two's complement, e.g. -3 in 2 bytes is 0xFF 0xFD.
     */
    private static void write(ByteArrayOutputStream out, int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out.write(v >> (8 * i));
        }
    }

    private static int v(JCInstruction in, int k, String where) {
        return number(in.operands[k], where, in.mnemonic);
    }

    /**
     * The operand format after the space in the OPS entry, or empty for an instruction without
     * operands; the mnemonic must be in opcodes.
     */
    private static String format(JCInstruction in) {
        String s = OPS[opcodes.get(in.mnemonic).intValue()];
        return s.indexOf(' ') > 0 ? s.substring(s.indexOf(' ') + 1) : "";
    }

    // the size in bytes, or -1 when the operands do not fit the format
    private static int size(JCInstruction in) {
        // Labels and rejected instructions take no space.
        if (in.mnemonic == null) {
            return 0;
        }
        String f = format(in);
        int n = in.operands.length;
        try {
            // Operands are default, low, high and one label per case; e.g. low 0 and high 2 need 6
            // operands and give 7 + 6 = 13 bytes for stableswitch.
            if (f.equals("T") || f.equals("t")) {
                int count = Integer.decode(in.operands[2]).intValue() - Integer.decode(in.operands[1]).intValue() + 1;
                return n == 3 + count ? (f.equals("T") ? 7 : 11) + 2 * count : -1;
            }
            // Operands are default, pair count and the pairs; each pair is a match and a 2-byte
            // offset, 4 bytes in the short form and 6 in the int form.
            if (f.equals("K") || f.equals("k")) {
                int count = Integer.decode(in.operands[1]).intValue();
                return n == 2 + 2 * count ? 5 + (f.equals("K") ? 4 : 6) * count : -1;
            }
        } catch (RuntimeException e) {
            // A number that does not parse, or too few operands to read low, high or the count,
            // makes the instruction invalid.
            return -1;
        }
        // Other formats take exactly one operand per format character.
        if (n != f.length()) {
            return -1;
        }
        int size = 1;
        for (int i = 0; i < n; i++) {
            char c = f.charAt(i);
            // A short branch takes 2 bytes once widened; e.g. invokeinterface uCu is 1 + 1 + 2 + 1
            // = 5 bytes.
            size += c == 'i' ? 4 : (c == 's' || c == 'C' || c == 'J' || c == 'j' && in.wide) ? 2 : 1;
        }
        return size;
    }

    /**
     * Returns the pc of the label. An unknown label is reported and then registered with a
     * placeholder that is never laid out, so later lookups, also on later relaxation passes, do
     * not repeat the error.
     */
    private static int target(Hashtable<String, JCInstruction> labels, String label, String where) {
        JCInstruction in = labels.get(label);
        if (in == null) {
            Msg.error("linker.1", new Object[] { where, label });
            labels.put(label, new JCInstruction(label, 0, null, null, 0));
            return 0;
        }
        return in.pc;
    }

    /**
     * Integer.decode accepts decimal, 0x or # hex and leading-zero octal with an optional sign;
     * anything else is reported under the instruction's mnemonic and read as 0.
     */
    private static int number(String s, String where, String mnemonic) {
        try {
            return Integer.decode(s).intValue();
        } catch (NumberFormatException e) {
            Msg.error("linker.7", new Object[] { where, mnemonic });
            return 0;
        }
    }

    /**
     * A class_ref: the offset of a class of this package, or 0x8000 | package token << 8 | class
     * token for a class of an imported package.
     */
    static int classRef(JCPackage pkg, String cref) {
        if (cref.indexOf('@') > 0) {
            return externalRef(cref.substring(cref.indexOf('@') + 1));
        }
        JCClass cls = pkg.getClass(cref);
        if (cls != null) {
            // A class of this package resolves to the offset link gave it in the Class component.
            return cls.offset;
        }
        // A bare name used elsewhere with @p.c resolves through the tokens learn recorded.
        if (external.get(cref) != null) {
            return externalRef(external.get(cref));
        }
        Msg.error("linker.3", new Object[] { cref });
        return 0;
    }

    /**
     * Tokens p.c become 0x8000 | p << 8 | c; e.g. 1.3 gives 0x8103.
     */
    private static int externalRef(String tokens) {
        int dot = tokens.indexOf('.');
        return 0x8000 | Integer.decode(tokens.substring(0, dot)).intValue() << 8
            | Integer.decode(tokens.substring(dot + 1)).intValue();
    }

    private static String className(String cref) {
        return cref.indexOf('@') > 0 ? cref.substring(0, cref.indexOf('@')) : cref;
    }

    /**
     * The three info bytes of a constant pool entry.
     */
    static int constant(JCPackage pkg, JCConstant c) {
        // The low 24 bits of the result are the three info bytes; kind 1 is a 2-byte class_ref
        // followed by a 0 byte.
        if (c.kind == 1) {
            return classRef(pkg, c.classRef) << 8;
        }
        // Kinds below 5 are the class_ref followed by the 1-byte token; e.g. class_ref 0x8103 and
        // token 2 give 0x810302.
        if (c.kind < 5) {
            return classRef(pkg, c.classRef) << 8 | c.token;
        }
        // External static references also use class_ref and token; internal ones (kind 5 a field,
        // others a method) become a 0 byte and a 2-byte offset.
        if (c.classRef.indexOf('@') > 0) {
            return classRef(pkg, c.classRef) << 8 | c.token;
        }
        return staticRef(pkg, c.classRef, c.name, c.desc, c.kind == 5);
    }

    // an internal static_field_ref or static_method_ref: 0, offset
    static int staticRef(JCPackage pkg, String cls, String name, String desc, boolean field) {
        // A field resolves to its offset in the static field image, a method to its offset in the
        // Method component.
        JCClass c = pkg.getClass(cls);
        if (field) {
            if (c != null && c.getField(name) != null) {
                return c.getField(name).offset;
            }
            Msg.error("linker.5", new Object[] { cls, name });
            return 0;
        }
        return methodOffset(pkg, cls + "." + name + desc);
    }

    // the offset of a method given as a/b/C.name(desc)
    static int methodOffset(JCPackage pkg, String m) {
        // Splits at the last dot before the parenthesis, e.g. a/b/C.foo(S)V into class a/b/C, name
        // foo and descriptor (S)V; without a parenthesis or a dot the method is reported as not
        // found.
        int p = m.indexOf('(');
        int dot = p > 0 ? m.lastIndexOf('.', p) : -1;
        JCClass c = dot > 0 ? pkg.getClass(m.substring(0, dot)) : null;
        if (c != null && c.getMethod(m.substring(dot + 1, p), m.substring(p)) != null) {
            return c.getMethod(m.substring(dot + 1, p), m.substring(p)).offset;
        }
        Msg.error("linker.4", new Object[] { m });
        return 0;
    }

    // a virtual method table entry: a method offset, or 0xFFFF for -
    static int tableEntry(JCPackage pkg, String m) {
        // A dash marks an empty table slot, written as 0xFFFF.
        return m.equals("-") ? 0xFFFF : methodOffset(pkg, m);
    }

    /**
     * The offset of the install([BSB)V method of an applet class, or 0 after reporting it missing.
     */
    static int installMethod(JCPackage pkg, String cls) {
        JCClass c = pkg.getClass(cls);
        if (c == null || c.getMethod("install", "([BSB)V") == null) {
            Msg.error("linker.6", new Object[] { cls });
            return 0;
        }
        return c.getMethod("install", "([BSB)V").offset;
    }
}

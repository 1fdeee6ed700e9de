/*
 * Translates one ASM method tree into a linked list of card VM instructions stored on a JcMethod.
 * translate first rejects unsupported opcodes, then runs ASM's Analyzer with Interp so every frame
 * entry records which instructions produced it. Several passes then fix the width of each
 * instruction: natural widths and int locals until stable, promotion of M results that a use needs
 * as int, and s2i or i2s conversions attached after producers. When any int is used the package
 * must allow it and is marked; emit then writes instructions, resolves branch and handler labels,
 * and sets nargs, maxLocals and maxStack. The per-method fields are overwritten on each translate
 * call, so an instance handles one method at a time.
 */
package com.sun.javacard.converter;

import com.sun.javacard.converter.util.Notifier;
import com.sun.javacard.jcfile.JcException;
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

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.Value;

import java.util.Hashtable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Translates a method's JVM bytecode into card VM bytecode.
 *
 * An analysis gives, per instruction, the instructions that produced each stack value. Values
 * are 16-bit (S), 32-bit (I) or the result of int arithmetic whose low 16 bits suffice when it
 * is narrowed afterwards (M). An M value becomes I when a use needs 32 bits (a comparison, an
 * int variable, field or argument); every I value needs -i. A value whose producer has the
 * other width than a use needs gets s2i or i2s right after its producer. Locals are renumbered
 * in card words (an int takes two).
 */
class Translator {

  /**
   * Ordered so that Math.max picks the wider width; M sits between S and I, so maxOf over natural
   * widths ranks it above a plain short but below an int.
   */
  private static final int S = 0, M = 1, I = 2;

  private Converter conv;
  private JcPackage pkg;
  /**
   * When false, any int use in a method reports convert.6 and the method is not emitted.
   */
  private boolean intSupported;

  // per method
  private MethodNode mn;
  /**
   * insns, frames, natural, width and convAfter share one index: the position in mn.instructions,
   * which index() also returns.
   */
  private AbstractInsnNode[] insns;
  /**
   * frames[i] is the frame before instruction i; it is null for unreachable code, which every pass
   * skips and emit leaves out.
   */
  private Frame<V>[] frames;
  private int[] natural;
  private int[] width;
  private String[] convAfter;
  private int[] slotWidth;
  /**
   * Class, method name and descriptor, passed to every Notifier error of this method.
   */
  private String where;
  private boolean intUsed;
  private Vector<JcInstruction> code;
  /**
   * Each LabelNode maps to the first card instruction added after it; pendingLabels holds labels
   * seen since the last added instruction.
   */
  private Hashtable<LabelNode, JcInstruction> labels;
  private Vector<LabelNode> pendingLabels;
  /**
   * Value is a LabelNode for plain branches or a LabelNode[] with the default first for switches;
   * resolved to instructions only after the whole method is emitted.
   */
  private Hashtable<JcInstrBranch, Object> branchTargets;
  private int line;
  /**
   * Card words the current instruction pushes beyond the depth it starts from, such as the zero
   * pushed before icmp.
   */
  private int extraStack;

  Translator(Converter conv, boolean intSupported) {
    this.conv = conv;
    this.pkg = conv.getJcPackage();
    this.intSupported = intSupported;
  }

  /** A stack or local value: its kind ('S', 'M', 'I' int; 'A' reference; 'U' unusable) and producers. */
  static class V implements Value {
    char kind;
    Set<AbstractInsnNode> sources = new HashSet<AbstractInsnNode>();

    /**
     * References and unusable values are created without a producer, so the width passes see an
     * empty source set for them.
     */
    V(char kind, AbstractInsnNode src) {
      this.kind = kind;
      if (src != null) {
        sources.add(src);
      }
    }

    /**
     * Every value takes one ASM slot; card word counts are computed separately by words(), so POP2
     * and DUP2 see two values here.
     */
    public int getSize() {
      return 1;
    }

    /**
     * Comparing kind and producer sets lets merge return the existing value when both paths agree,
     * which is how the Analyzer reaches its fixed point.
     */
    public boolean equals(Object o) {
      return o instanceof V && ((V) o).kind == kind && ((V) o).sources.equals(sources);
    }

    public int hashCode() {
      return kind + sources.hashCode();
    }
  }

  static class Interp extends Interpreter<V> {
    Interp() {
      super(Opcodes.ASM9);
    }

    /**
     * ASM asks for a null type for uninitialized slots, which become 'U'; VOID gives null, meaning
     * nothing is pushed; int keeps its producer, and byte, short, boolean and char become 'S'.
     */
    static V of(Type t, AbstractInsnNode src) {
      if (t == null) {
        return new V('U', null);
      }
      switch (t.getSort()) {
      case Type.VOID: return null;
      case Type.OBJECT:
      case Type.ARRAY: return new V('A', null);
      case Type.INT: return new V('I', src);
      default: return new V('S', src);
      }
    }

    public V newValue(Type t) {
      return of(t, null);
    }

    /**
     * Constants fall to the default 'S'; naturalOf later decides from constantOf whether they need
     * 32 bits. LDC of anything but an Integer is treated as a reference.
     */
    public V newOperation(AbstractInsnNode in) {
      switch (in.getOpcode()) {
      case Opcodes.ACONST_NULL:
      case Opcodes.NEW:
      case Opcodes.JSR:
        return new V('A', null);
      case Opcodes.GETSTATIC:
        return of(Type.getType(((FieldInsnNode) in).desc), in);
      case Opcodes.LDC:
        return ((LdcInsnNode) in).cst instanceof Integer ? new V('S', in) : new V('A', null);
      default:
        return new V('S', in);
      }
    }

    /**
     * ILOAD gets a fresh value whose only producer is the load itself, so a conversion is attached
     * after the load rather than after the store that filled the slot; stores, ALOAD and stack
     * shuffles keep the incoming value and its producers.
     */
    public V copyOperation(AbstractInsnNode in, V v) {
      if (in.getOpcode() == Opcodes.ILOAD) {
        return new V('S', in);
      }
      return v;
    }

    /**
     * Results that push nothing (conditional branches, PUTSTATIC, returns) fall to null; the kind
     * of an int result stays 'S' here because its real width comes from naturalOf.
     */
    public V unaryOperation(AbstractInsnNode in, V v) {
      switch (in.getOpcode()) {
      case Opcodes.GETFIELD:
        return of(Type.getType(((FieldInsnNode) in).desc), in);
      case Opcodes.NEWARRAY:
      case Opcodes.ANEWARRAY:
      case Opcodes.CHECKCAST:
        return new V('A', null);
      case Opcodes.INEG: case Opcodes.IINC: case Opcodes.I2B: case Opcodes.I2S: case Opcodes.I2C:
      case Opcodes.ARRAYLENGTH: case Opcodes.INSTANCEOF:
        return new V('S', in);
      default:
        return null;
      }
    }

    /**
     * Int arithmetic in IADD..LXOR and every primitive array load give 'S' with the instruction as
     * producer; comparisons return null since they push nothing.
     */
    public V binaryOperation(AbstractInsnNode in, V a, V b) {
      int op = in.getOpcode();
      if (op == Opcodes.AALOAD) {
        return new V('A', null);
      }
      if (op == Opcodes.IALOAD || (op >= Opcodes.IADD && op <= Opcodes.LXOR)) {
        return new V('S', in);
      }
      if (op >= Opcodes.IALOAD && op <= Opcodes.SALOAD) {
        return new V('S', in);
      }
      return null;
    }

    /**
     * Array stores are the only three-operand instructions and push nothing.
     */
    public V ternaryOperation(AbstractInsnNode in, V a, V b, V c) {
      return null;
    }

    /**
     * Non-method instructions fall back to a void descriptor, which of() turns into null.
     */
    public V naryOperation(AbstractInsnNode in, List<? extends V> vs) {
      if (in.getOpcode() == Opcodes.MULTIANEWARRAY) {
        return new V('A', null);
      }
      String desc = in instanceof MethodInsnNode ? ((MethodInsnNode) in).desc : "()V";
      return of(Type.getReturnType(desc), in);
    }

    public void returnOperation(AbstractInsnNode in, V v, V expected) {
    }

    /**
     * Differing int kinds merge to 'S' and any mix with 'A' or 'U' gives 'U'; producers from both
     * paths are united, so each producer on any path later receives the conversion its uses need.
     * Example: 'S' from a constant and 'I' from an invoke give 'S' with both sources.
     */
    public V merge(V a, V b) {
      if (a.equals(b)) {
        return a;
      }
      char k = a.kind == b.kind ? a.kind : (a.kind == 'A' || b.kind == 'A' || a.kind == 'U' || b.kind == 'U') ? 'U' : 'S';
      V r = new V(k, null);
      r.sources.addAll(a.sources);
      r.sources.addAll(b.sources);
      return r;
    }
  }

  /** The int value an instruction pushes as a constant, or null. */
  static Integer constantOf(AbstractInsnNode in) {
    int op = in.getOpcode();
    // ICONST_M1..ICONST_5 are consecutive opcodes, so subtracting ICONST_0 yields -1..5.
    if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
      return Integer.valueOf(op - Opcodes.ICONST_0);
    }
    if (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) {
      return Integer.valueOf(((IntInsnNode) in).operand);
    }
    // LDC carries the values that do not fit in SIPUSH, such as 100000.
    if (op == Opcodes.LDC && ((LdcInsnNode) in).cst instanceof Integer) {
      return (Integer) ((LdcInsnNode) in).cst;
    }
    return null;
  }

  private static int typeWidth(char c) {
    // Only the int descriptor is 32 bits; byte, short, boolean and char all map to S.
    return c == 'I' ? I : S;
  }

  private static boolean isInt(char c) {
    // First descriptor letters of the types carried as int values on the JVM stack.
    return c == 'I' || c == 'S' || c == 'B' || c == 'Z' || c == 'C';
  }

  private int index(AbstractInsnNode in) {
    return mn.instructions.indexOf(in);
  }

  /** Number of stack values an instruction takes. */
  private static int pops(AbstractInsnNode in) {
    int op = in.getOpcode();
    switch (op) {
    case Opcodes.ISTORE: case Opcodes.ASTORE: case Opcodes.POP: case Opcodes.INEG: case Opcodes.I2B:
    case Opcodes.I2S: case Opcodes.IFEQ: case Opcodes.IFNE: case Opcodes.IFLT: case Opcodes.IFGE:
    case Opcodes.IFGT: case Opcodes.IFLE: case Opcodes.IFNULL: case Opcodes.IFNONNULL:
    case Opcodes.TABLESWITCH: case Opcodes.LOOKUPSWITCH: case Opcodes.IRETURN: case Opcodes.ARETURN:
    case Opcodes.PUTSTATIC: case Opcodes.GETFIELD: case Opcodes.NEWARRAY: case Opcodes.ANEWARRAY:
    case Opcodes.ARRAYLENGTH: case Opcodes.ATHROW: case Opcodes.CHECKCAST: case Opcodes.INSTANCEOF:
    case Opcodes.DUP:
      return 1;
    case Opcodes.IALOAD: case Opcodes.AALOAD: case Opcodes.BALOAD: case Opcodes.SALOAD:
    case Opcodes.IADD: case Opcodes.ISUB: case Opcodes.IMUL: case Opcodes.IDIV: case Opcodes.IREM:
    case Opcodes.ISHL: case Opcodes.ISHR: case Opcodes.IUSHR: case Opcodes.IAND: case Opcodes.IOR:
    case Opcodes.IXOR: case Opcodes.IF_ICMPEQ: case Opcodes.IF_ICMPNE: case Opcodes.IF_ICMPLT:
    case Opcodes.IF_ICMPGE: case Opcodes.IF_ICMPGT: case Opcodes.IF_ICMPLE: case Opcodes.IF_ACMPEQ:
    case Opcodes.IF_ACMPNE: case Opcodes.PUTFIELD: case Opcodes.POP2: case Opcodes.SWAP:
    case Opcodes.DUP_X1: case Opcodes.DUP2:
      return 2;
    case Opcodes.IASTORE: case Opcodes.AASTORE: case Opcodes.BASTORE: case Opcodes.SASTORE:
    case Opcodes.DUP_X2: case Opcodes.DUP2_X1:
      return 3;
    case Opcodes.DUP2_X2:
      return 4;
    case Opcodes.INVOKEVIRTUAL: case Opcodes.INVOKESPECIAL: case Opcodes.INVOKESTATIC:
    case Opcodes.INVOKEINTERFACE:
      return Type.getArgumentTypes(((MethodInsnNode) in).desc).length + (op == Opcodes.INVOKESTATIC ? 0 : 1);
    default:
      return 0;
    }
  }

  /**
   * What each value taken by an instruction must be, deepest first: 'S' or 'I' (a width),
   * 'W' (the instruction's own width), 'C' (int when one of the values is), '-' no rule.
   */
  private String wants(AbstractInsnNode in) {
    int op = in.getOpcode();
    switch (op) {
    case Opcodes.ISTORE: return slotWidth[((VarInsnNode) in).var] == I ? "I" : "S";
    case Opcodes.INEG: return "W";
    case Opcodes.IADD: case Opcodes.ISUB: case Opcodes.IMUL: case Opcodes.IDIV: case Opcodes.IREM:
    case Opcodes.ISHL: case Opcodes.ISHR: case Opcodes.IUSHR: case Opcodes.IAND: case Opcodes.IOR:
    case Opcodes.IXOR: return "WW";
    case Opcodes.IF_ICMPEQ: case Opcodes.IF_ICMPNE: case Opcodes.IF_ICMPLT: case Opcodes.IF_ICMPGE:
    case Opcodes.IF_ICMPGT: case Opcodes.IF_ICMPLE: return "CC";
    case Opcodes.IFEQ: case Opcodes.IFNE: case Opcodes.IFLT: case Opcodes.IFGE: case Opcodes.IFGT:
    case Opcodes.IFLE: return "C";
    case Opcodes.TABLESWITCH: case Opcodes.LOOKUPSWITCH: return "C";
    case Opcodes.IRETURN: return Type.getReturnType(mn.desc).getSort() == Type.INT ? "I" : "S";
    case Opcodes.PUTSTATIC: return ((FieldInsnNode) in).desc.equals("I") ? "I" : "S";
    case Opcodes.PUTFIELD: return ((FieldInsnNode) in).desc.equals("I") ? "-I" : "-S";
    case Opcodes.IALOAD: case Opcodes.AALOAD: case Opcodes.BALOAD: case Opcodes.SALOAD: return "-S";
    case Opcodes.IASTORE: return "-SI";
    case Opcodes.BASTORE: case Opcodes.SASTORE: return "-SS";
    case Opcodes.AASTORE: return "-S-";
    case Opcodes.NEWARRAY: case Opcodes.ANEWARRAY: return "S";
    case Opcodes.INVOKEVIRTUAL: case Opcodes.INVOKESPECIAL: case Opcodes.INVOKESTATIC:
    case Opcodes.INVOKEINTERFACE: {
      StringBuffer sb = new StringBuffer(op == Opcodes.INVOKESTATIC ? "" : "-");
      for (Type t : Type.getArgumentTypes(((MethodInsnNode) in).desc)) {
        sb.append(t.getSort() == Type.INT ? 'I' : isInt(t.getDescriptor().charAt(0)) ? 'S' : '-');
      }
      return sb.toString();
    }
    default: {
      StringBuffer sb = new StringBuffer();
      for (int i = pops(in); i > 0; i--) sb.append('-');
      return sb.toString();
    }
    }
  }

  /** The values an instruction takes, deepest first. */
  private V[] operands(int i) {
    // The top n stack entries, deepest at index 0; for IASTORE on [arr, idx, val] this gives {arr,
    // idx, val}.
    Frame<V> f = frames[i];
    int n = pops(insns[i]);
    V[] r = new V[n];
    for (int k = 0; k < n; k++) {
      r[k] = f.getStack(f.getStackSize() - n + k);
    }
    return r;
  }

  /**
   * Widest entry of w over a value's producers; a value with no producers, such as a reference,
   * counts as S.
   */
  private int maxOf(V v, int[] w) {
    int m = S;
    for (AbstractInsnNode p : v.sources) {
      m = Math.max(m, w[index(p)]);
    }
    return m;
  }

  /** The width of a value after the conversions attached to its producers. */
  private int effective(V v) {
    if (v.kind == 'A' || v.kind == 'U') {
      return S;
    }
    int m = S;
    for (AbstractInsnNode p : v.sources) {
      int k = index(p);
      m = Math.max(m, "s2i".equals(convAfter[k]) ? I : "i2s".equals(convAfter[k]) ? S : width[k]);
    }
    return m;
  }

  private int words(V v) {
    // Card stack words: 2 for an int, 1 for anything else; used for stack depth and for pop, dup
    // and swap operands.
    return effective(v) == I ? 2 : 1;
  }

  /** The natural width of what instruction i pushes (S, M or I), from its operands' widths. */
  private int naturalOf(int i) {
    // A constant is S when it survives a cast to short: 1000 gives S, 100000 gives I.
    AbstractInsnNode in = insns[i];
    int op = in.getOpcode();
    Integer k = constantOf(in);
    if (k != null) {
      return k.intValue() == (short) k.intValue() ? S : I;
    }
    switch (op) {
    case Opcodes.ILOAD: return slotWidth[((VarInsnNode) in).var];
    // IALOAD reads 32-bit elements, so its result is int regardless of the index.
    case Opcodes.IALOAD: return I;
    case Opcodes.GETFIELD: case Opcodes.GETSTATIC: return typeWidth(((FieldInsnNode) in).desc.charAt(0));
    case Opcodes.INVOKEVIRTUAL: case Opcodes.INVOKESPECIAL: case Opcodes.INVOKESTATIC:
    case Opcodes.INVOKEINTERFACE: return typeWidth(Type.getReturnType(((MethodInsnNode) in).desc).getDescriptor().charAt(0));
    case Opcodes.IADD: case Opcodes.ISUB: case Opcodes.IMUL: case Opcodes.IDIV: case Opcodes.ISHL:
    case Opcodes.IUSHR: case Opcodes.INEG: case Opcodes.IAND: case Opcodes.IOR: case Opcodes.IXOR:
    // Any int operand makes the result int. AND, OR, XOR and REM of short operands keep the
    // operands' width, ISHR keeps the width of the shifted value, and the others give M: for 30000
    // + 30000 the 60000 needs 32 bits unless the result is narrowed afterwards.
    case Opcodes.IREM: case Opcodes.ISHR: {
      V[] ops = operands(i);
      int m = S;
      for (V v : ops) m = Math.max(m, maxOf(v, natural));
      if (m == I) {
        return I;
      }
      boolean fits = op == Opcodes.IAND || op == Opcodes.IOR || op == Opcodes.IXOR || op == Opcodes.IREM;
      if (op == Opcodes.ISHR) {
        return maxOf(ops[0], natural);
      }
      return fits ? m : M;
    }
    default: return S;
    }
  }

  /** Translates one method into m; errors are reported through Notifier. */
  @SuppressWarnings("unchecked")
  void translate(ClassNode cn, MethodNode mn, JcMethod m) {
    this.mn = mn;
    // Kept for invoke, which builds super-call references against the class being translated.
    currentClass = cn.name;
    where = cn.name.replace('/', '.') + "." + mn.name + mn.desc;
    // The array also holds labels, line numbers and frame nodes, whose opcode is negative.
    insns = mn.instructions.toArray();
    for (AbstractInsnNode in : insns) {
      // Stops at the first unsupported instruction, so a method reports at most one such error.
      if (!supported(in)) {
        return;
      }
    }
    try {
      frames = new Analyzer<V>(new Interp()).analyze(cn.name, mn);
    } catch (Exception e) {
      Notifier.error("convert.10", where, e.getMessage());
      return;
    }
    int n = insns.length;
    natural = new int[n];
    width = new int[n];
    convAfter = new String[n];
    // At least one entry, so slotWidth exists even for a method that declares no locals.
    slotWidth = new int[Math.max(mn.maxLocals, 1)];
    intUsed = false;
    int slot = (mn.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
    for (Type t : Type.getArgumentTypes(mn.desc)) {
      slotWidth[slot++] = t.getSort() == Type.INT ? I : S;
    }
    // natural widths and int locals, until stable
    boolean changed = true;
    while (changed) {
      changed = false;
      for (int i = 0; i < n; i++) {
        if (frames[i] == null) {
          continue;
        }
        int w = naturalOf(i);
        if (w != natural[i]) {
          natural[i] = w;
          changed = true;
        }
        int op = insns[i].getOpcode();
        int var = op == Opcodes.IINC ? ((IincInsnNode) insns[i]).var
                  : op == Opcodes.ISTORE ? ((VarInsnNode) insns[i]).var : -1;
        if (var >= 0 && slotWidth[var] != I
            && (op == Opcodes.IINC || maxOf(operands(i)[0], natural) != S)) {
          slotWidth[var] = I;
          changed = true;
        }
      }
    }
    for (int i = 0; i < n; i++) {
      // M results start as S: only their low 16 bits are kept until some use needs more.
      width[i] = natural[i] == I ? I : S;
    }
    // M values used as int become int operations
    changed = true;
    while (changed) {
      changed = false;
      for (int i = 0; i < n; i++) {
        if (frames[i] == null) {
          continue;
        }
        String w = wants(insns[i]);
        V[] ops = operands(i);
        for (int k = 0; k < ops.length; k++) {
          char c = w.charAt(k);
          int need = need(c, i, ops);
          if (c == 'W' && maxOf(ops[k], width) == I && width[i] != I) {
            width[i] = I;
            changed = true;
          }
          if (need == I && c != '-') {
            for (AbstractInsnNode p : ops[k].sources) {
              int j = index(p);
              if (natural[j] == M && width[j] != I) {
                width[j] = I;
                changed = true;
              }
            }
          }
        }
      }
    }
    // conversions after producers
    for (int i = 0; i < n; i++) {
      // Each producer whose width differs from what a use needs gets a conversion; its short
      // operands then get s2i here, as for the short loads feeding that iadd.
      if (frames[i] == null) {
        continue;
      }
      String w = wants(insns[i]);
      V[] ops = operands(i);
      for (int k = 0; k < ops.length; k++) {
        char c = w.charAt(k);
        if (c == '-' || ops[k].kind == 'A' || ops[k].kind == 'U') {
          continue;
        }
        int need = need(c, i, ops);
        for (AbstractInsnNode p : ops[k].sources) {
          int j = index(p);
          String cv = width[j] == need ? null : need == I ? "s2i" : "i2s";
          // An int constant needs no s2i: its width becomes I, so pushConstant writes it in int
          // form.
          if (cv != null && constantOf(p) != null && need == I) {
            width[j] = I;
            cv = null;
          }
          // One producer holds a single conversion, so a value whose uses need both widths, such
          // as one duplicated to an int and a short use, reports "dup".
          if (cv != null && convAfter[j] != null && !cv.equals(convAfter[j])) {
            Notifier.error("convert.10", where, "dup");
          }
          if (cv != null) {
            convAfter[j] = cv;
          }
        }
      }
    }
    for (int i = 0; i < n; i++) {
      if (frames[i] != null && (width[i] == I || convAfter[i] != null)) {
        intUsed = true;
      }
    }
    for (int w : slotWidth) {
      if (w == I) {
        intUsed = true;
      }
    }
    if (intUsed) {
      if (!intSupported) {
        Notifier.error("convert.6", where);
        return;
      }
      // JcaWriter reads this flag to add "int" to the package line.
      pkg.usesIntegers = true;
    }
    emit(m);
  }

  /** The width that instruction i wants of an operand of the wanted kind c. */
  private int need(char c, int i, V[] ops) {
    // '-' never reaches here from the conversion pass; it and 'S' both give S.
    return c == 'I' ? I : c == 'W' ? width[i] : c == 'C' ? compareWidth(ops) : S;
  }

  private int compareWidth(V[] ops) {
    for (V v : ops) {
      // A comparison runs in int when any non-reference operand is naturally wider than short or
      // already int. Example: comparing a short with an M sum gives I, so the sum becomes iadd and
      // the short gets s2i.
      if (v.kind != 'A' && v.kind != 'U' && (maxOf(v, natural) != S || maxOf(v, width) == I)) {
        return I;
      }
    }
    return S;
  }

  private boolean supported(AbstractInsnNode in) {
    int op = in.getOpcode();
    boolean bad = false;
    switch (op) {
    // Long, float and double forms, char arrays, monitors and invokedynamic are refused with
    // convert.3.
    case Opcodes.LCONST_0: case Opcodes.LCONST_1: case Opcodes.FCONST_0: case Opcodes.FCONST_1:
    case Opcodes.FCONST_2: case Opcodes.DCONST_0: case Opcodes.DCONST_1: case Opcodes.LLOAD:
    case Opcodes.FLOAD: case Opcodes.DLOAD: case Opcodes.LALOAD: case Opcodes.FALOAD: case Opcodes.DALOAD:
    case Opcodes.CALOAD: case Opcodes.LSTORE: case Opcodes.FSTORE: case Opcodes.DSTORE:
    case Opcodes.LASTORE: case Opcodes.FASTORE: case Opcodes.DASTORE: case Opcodes.CASTORE:
    case Opcodes.I2L: case Opcodes.I2F: case Opcodes.I2D: case Opcodes.I2C: case Opcodes.LCMP:
    case Opcodes.FCMPL: case Opcodes.FCMPG: case Opcodes.DCMPL: case Opcodes.DCMPG:
    case Opcodes.LRETURN: case Opcodes.FRETURN: case Opcodes.DRETURN: case Opcodes.MONITORENTER:
    case Opcodes.MONITOREXIT: case Opcodes.INVOKEDYNAMIC:
      bad = true;
      break;
    // Multi-dimensional arrays get their own error and stop the check at once.
    case Opcodes.MULTIANEWARRAY:
      Notifier.error("convert.5", where);
      return false;
    case Opcodes.LDC:
      bad = !(((LdcInsnNode) in).cst instanceof Integer);
      break;
    case Opcodes.NEWARRAY:
      bad = ((IntInsnNode) in).operand == Opcodes.T_CHAR || ((IntInsnNode) in).operand == Opcodes.T_LONG
            || ((IntInsnNode) in).operand == Opcodes.T_FLOAT || ((IntInsnNode) in).operand == Opcodes.T_DOUBLE;
      break;
    // IADD..DREM repeat in groups of four (int, long, float, double), so a nonzero offset mod 4
    // marks a non-int form; shifts and logic ops alternate int and long from ISHL, so an odd
    // offset is long; L2I..D2F are the non-int conversions.
    default:
      bad = (op >= Opcodes.LADD && op <= Opcodes.DREM && (op - Opcodes.IADD) % 4 != 0)
            || (op >= Opcodes.LNEG && op <= Opcodes.DNEG) || (op >= Opcodes.LSHL && op <= Opcodes.LXOR && (op - Opcodes.ISHL) % 2 != 0)
            || (op >= Opcodes.L2I && op <= Opcodes.D2F);
    }
    if (bad) {
      Notifier.error("convert.3", where);
    }
    return !bad;
  }

  // ---------------------------------------------------------------- emission

  private JcInstruction add(JcInstruction j) {
    // Every label since the last instruction binds here, so a label before an instruction that
    // emits nothing binds to the next emitted one.
    for (LabelNode l : pendingLabels) {
      labels.put(l, j);
    }
    pendingLabels.clear();
    j.setSourceLineNumber(line);
    if (!code.isEmpty()) {
      // Instructions are chained through setNextInstr; m.code later keeps only the head of this
      // chain.
      code.lastElement().setNextInstr(j);
    }
    code.addElement(j);
    return j;
  }

  private void add(String mnemonic, int... operands) {
    add(new JcInstruction(mnemonic, operands));
  }

  private JcInstrBranch branch(String mnemonic, Object targets, int... operands) {
    JcInstrBranch b = new JcInstrBranch(mnemonic, null, operands);
    add(b);
    // Labels may lie ahead of the branch, so targets are resolved in emit after all labels are
    // bound.
    branchTargets.put(b, targets);
    return b;
  }

  private JcConstantClassRef classRef(String cls) {
    conv.importClass(cls);
    // Internal classes carry token -1; for external ones the class token is looked up after
    // importClass, and the entry returned by the pool is the one instructions use.
    JcConstantClassRef r = new JcConstantClassRef(cls, conv.isInternal(cls) ? -1 : conv.classToken(cls));
    return (JcConstantClassRef) pkg.getConstantPool().add(r);
  }

  private void pushConstant(int v, boolean isInt) {
    String p = isInt ? "i" : "s";
    // Uses the shortest form: -1..5 as const_m1..const_5, byte values as bspush or bipush, short
    // values as sspush or sipush, and iipush otherwise; 200 as a short becomes sspush 200.
    if (v >= -1 && v <= 5) {
      add(p + "const_" + (v < 0 ? "m1" : String.valueOf(v)));
    } else if (v == (byte) v) {
      add(isInt ? "bipush" : "bspush", v);
    } else if (v == (short) v) {
      add(isInt ? "sipush" : "sspush", v);
    } else {
      add("iipush", v);
    }
  }

  private int cardLocal(int var) {
    // Card index of JVM slot var, adding 2 words for each earlier int slot. Example: instance
    // method (int a, short b) has slots this, a, b, and b is card local 1 + 2 = 3.
    int n = 0;
    for (int i = 0; i < var; i++) n += slotWidth[i] == I ? 2 : 1;
    return n;
  }

  private void local(String prefix, int var) {
    int n = cardLocal(var);
    // Card locals 0..3 have one-byte forms such as sload_2.
    if (n <= 3) {
      add(prefix + "_" + n);
    } else {
      add(prefix, n);
    }
  }

  private static char typeLetter(String desc) {
    char c = desc.charAt(0);
    // Reference and array descriptors give 'a', int 'i', short 's', and byte or boolean 'b'.
    return c == 'L' || c == '[' ? 'a' : c == 'I' ? 'i' : c == 'S' ? 's' : 'b';
  }

  /**
   * In opcode order, so op - IFEQ or op - IF_ICMPEQ indexes the condition.
   */
  private static final String[] CONDS = { "eq", "ne", "lt", "ge", "gt", "le" };

  private void emit(JcMethod m) {
    code = new Vector<JcInstruction>();
    labels = new Hashtable<LabelNode, JcInstruction>();
    pendingLabels = new Vector<LabelNode>();
    branchTargets = new Hashtable<JcInstrBranch, Object>();
    line = -1;
    extraStack = 0;
    int maxStack = 0;
    // Labels and line numbers only update state; pseudo nodes and unreachable instructions emit
    // nothing.
    for (int i = 0; i < insns.length; i++) {
      AbstractInsnNode in = insns[i];
      if (in instanceof LabelNode) {
        pendingLabels.addElement((LabelNode) in);
        continue;
      }
      if (in instanceof LineNumberNode) {
        line = ((LineNumberNode) in).line;
        continue;
      }
      if (in.getOpcode() < 0 || frames[i] == null) {
        continue;
      }
      int depth = 0;
      // Stack words entering the instruction, using effective widths, so earlier conversions are
      // counted.
      for (int k = 0; k < frames[i].getStackSize(); k++) depth += words(frames[i].getStack(k));
      extraStack = 0;
      emitInsn(i, in);
      // Written immediately after its producer, before any later instruction or label binding.
      if (convAfter[i] != null) {
        add(convAfter[i]);
        // A conversion reserves two extra words on top of the entry depth.
        extraStack = Math.max(extraStack, 2);
      }
      maxStack = Math.max(maxStack, depth + extraStack);
    }
    for (JcInstrBranch b : branchTargets.keySet()) {
      Object t = branchTargets.get(b);
      LabelNode[] ls = t instanceof LabelNode ? new LabelNode[] { (LabelNode) t } : (LabelNode[]) t;
      JcInstruction[] ts = new JcInstruction[ls.length];
      for (int k = 0; k < ls.length; k++) ts[k] = labels.get(ls[k]);
      b.setTargets(ts);
    }
    Vector<JcException> handlers = new Vector<JcException>();
    for (TryCatchBlockNode tc : mn.tryCatchBlocks) {
      JcInstruction start = labels.get(tc.start);
      JcInstruction end = labels.get(tc.end);
      // A range whose start has no instruction or is empty after translation is dropped. An end
      // beyond the last instruction stays null, which JcaWriter writes as a label after the code.
      if (start == null || start == end) {
        continue;
      }
      // A handler without a type becomes a "finally" entry with index -1, which JcaWriter writes
      // as "-".
      JcConstantClassRef type = tc.type == null ? new JcConstantClassRef("finally", -1) : classRef(tc.type);
      handlers.addElement(new JcException(start, end, labels.get(tc.handler), type));
    }
    m.exceptions = handlers.toArray(new JcException[0]);
    m.code = code.isEmpty() ? null : code.firstElement();
    // locals counts all JVM slots in card words and nargs those of this plus the arguments, so
    // maxLocals is the CAP value. Example: static (int, short) with slots 0..3 and slots 2 and 3
    // short: locals 5, nargs 3, maxLocals 2.
    int locals = cardLocal(mn.maxLocals);
    int size = 0;
    for (JcInstruction j : code) size += j.getSize();
    m.nargs = cardLocal(((mn.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0) + Type.getArgumentTypes(mn.desc).length);
    m.maxLocals = locals - m.nargs;
    m.maxStack = maxStack;
    // Oversized methods report convert.13, but the instruction list and counts stay set on m.
    if (size > 32767 || locals > 255 || maxStack > 255) {
      Notifier.error("convert.13", where);
    }
  }

  private void emitInsn(int i, AbstractInsnNode in) {
    int op = in.getOpcode();
    Integer k = constantOf(in);
    if (k != null) {
      pushConstant(k.intValue(), width[i] == I);
      return;
    }
    V[] ops = operands(i);
    // Prefix for the arithmetic forms, from the width settled for this instruction.
    String t = width[i] == I ? "i" : "s";
    switch (op) {
    case Opcodes.NOP: add("nop"); return;
    case Opcodes.ACONST_NULL: add("aconst_null"); return;
    case Opcodes.ILOAD: local(slotWidth[((VarInsnNode) in).var] == I ? "iload" : "sload", ((VarInsnNode) in).var); return;
    case Opcodes.ALOAD: local("aload", ((VarInsnNode) in).var); return;
    case Opcodes.ISTORE: local(slotWidth[((VarInsnNode) in).var] == I ? "istore" : "sstore", ((VarInsnNode) in).var); return;
    case Opcodes.ASTORE: local("astore", ((VarInsnNode) in).var); return;
    case Opcodes.IINC: {
      IincInsnNode ii = (IincInsnNode) in;
      // Byte increments use iinc, others iinc_w; the local operand is the card index.
      add(ii.incr == (byte) ii.incr ? "iinc" : "iinc_w", cardLocal(ii.var), ii.incr);
      return;
    }
    case Opcodes.IALOAD: add("iaload"); return;
    case Opcodes.BALOAD: add("baload"); return;
    case Opcodes.SALOAD: add("saload"); return;
    case Opcodes.AALOAD: add("aaload"); return;
    case Opcodes.IASTORE: add("iastore"); return;
    case Opcodes.BASTORE: add("bastore"); return;
    case Opcodes.SASTORE: add("sastore"); return;
    case Opcodes.AASTORE: add("aastore"); return;
    case Opcodes.POP:
    case Opcodes.POP2: {
      // POP2 takes two ASM values; their card words are popped two at a time, so popping one int
      // gives pop2.
      int w = 0;
      for (V v : ops) w += words(v);
      for (; w >= 2; w -= 2) add("pop2");
      if (w == 1) add("pop");
      return;
    }
    case Opcodes.DUP:
    case Opcodes.DUP2: {
      int w = 0;
      for (V v : ops) w += words(v);
      // One or two words use dup or dup2; more, such as two ints, use dup_x with the word count in
      // the high nibble and zero in the low.
      if (w <= 2) {
        add(w == 1 ? "dup" : "dup2");
      } else {
        add("dup_x", w << 4);
      }
      return;
    }
    case Opcodes.DUP_X1: case Opcodes.DUP_X2: case Opcodes.DUP2_X1: case Opcodes.DUP2_X2: {
      // The top one or two values are copied; the high nibble holds their words and the low nibble
      // the words of all values taken. Example: DUP_X1 of an int over a short gives 0x23.
      int copied = op == Opcodes.DUP_X1 || op == Opcodes.DUP_X2 ? 1 : 2;
      int m = 0, all = 0;
      for (int j = 0; j < ops.length; j++) {
        all += words(ops[j]);
        if (j >= ops.length - copied) m += words(ops[j]);
      }
      add("dup_x", (m << 4) | all);
      return;
    }
    // The top value's words go in the high nibble, the value below's in the low.
    case Opcodes.SWAP: add("swap_x", (words(ops[1]) << 4) | words(ops[0])); return;
    case Opcodes.IADD: add(t + "add"); return;
    case Opcodes.ISUB: add(t + "sub"); return;
    case Opcodes.IMUL: add(t + "mul"); return;
    case Opcodes.IDIV: add(t + "div"); return;
    case Opcodes.IREM: add(t + "rem"); return;
    case Opcodes.INEG: add(t + "neg"); return;
    case Opcodes.ISHL: add(t + "shl"); return;
    case Opcodes.ISHR: add(t + "shr"); return;
    case Opcodes.IUSHR: add(t + "ushr"); return;
    case Opcodes.IAND: add(t + "and"); return;
    case Opcodes.IOR: add(t + "or"); return;
    case Opcodes.IXOR: add(t + "xor"); return;
    case Opcodes.I2S:
      // A short operand is already 16 bits, so I2S emits nothing and I2B becomes s2b.
      if (effective(ops[0]) == I) add("i2s");
      return;
    case Opcodes.I2B:
      add(effective(ops[0]) == I ? "i2b" : "s2b");
      return;
    case Opcodes.IFEQ: case Opcodes.IFNE: case Opcodes.IFLT: case Opcodes.IFGE: case Opcodes.IFGT:
    case Opcodes.IFLE:
      // An int operand is compared with an int zero through icmp, whose short result feeds the
      // short branch; the pushed zero takes two extra words.
      if (effective(ops[0]) == I) {
        add("iconst_0");
        add("icmp");
        extraStack = 2;
      }
      branch("if" + CONDS[op - Opcodes.IFEQ], ((JumpInsnNode) in).label);
      return;
    case Opcodes.IF_ICMPEQ: case Opcodes.IF_ICMPNE: case Opcodes.IF_ICMPLT: case Opcodes.IF_ICMPGE:
    case Opcodes.IF_ICMPGT: case Opcodes.IF_ICMPLE:
      // The conversion pass gave both operands the width of compareWidth, so the first operand's
      // effective width decides between icmp plus branch and if_scmp.
      if (effective(ops[0]) == I) {
        add("icmp");
        branch("if" + CONDS[op - Opcodes.IF_ICMPEQ], ((JumpInsnNode) in).label);
      } else {
        branch("if_scmp" + CONDS[op - Opcodes.IF_ICMPEQ], ((JumpInsnNode) in).label);
      }
      return;
    case Opcodes.IF_ACMPEQ: branch("if_acmpeq", ((JumpInsnNode) in).label); return;
    case Opcodes.IF_ACMPNE: branch("if_acmpne", ((JumpInsnNode) in).label); return;
    case Opcodes.IFNULL: branch("ifnull", ((JumpInsnNode) in).label); return;
    case Opcodes.IFNONNULL: branch("ifnonnull", ((JumpInsnNode) in).label); return;
    case Opcodes.GOTO: branch("goto", ((JumpInsnNode) in).label); return;
    case Opcodes.JSR: branch("jsr", ((JumpInsnNode) in).label); return;
    case Opcodes.RET: add("ret", cardLocal(((VarInsnNode) in).var)); return;
    case Opcodes.TABLESWITCH: {
      TableSwitchInsnNode ts = (TableSwitchInsnNode) in;
      boolean isInt = effective(ops[0]) == I;
      // A short switch needs short bounds; out-of-range bounds report convert.6 but the
      // instruction is still written.
      if (!isInt && (ts.min != (short) ts.min || ts.max != (short) ts.max)) {
        Notifier.error("convert.6", where);
      }
      // Default first, matching JcaWriter, which writes target 0 as the default.
      LabelNode[] ls = new LabelNode[ts.labels.size() + 1];
      ls[0] = ts.dflt;
      for (int j = 0; j < ts.labels.size(); j++) ls[j + 1] = ts.labels.get(j);
      branch(isInt ? "itableswitch" : "stableswitch", ls, ts.min, ts.max);
      return;
    }
    case Opcodes.LOOKUPSWITCH: {
      LookupSwitchInsnNode ls = (LookupSwitchInsnNode) in;
      boolean isInt = effective(ops[0]) == I;
      LabelNode[] targets = new LabelNode[ls.labels.size() + 1];
      int[] keys = new int[ls.keys.size()];
      targets[0] = ls.dflt;
      for (int j = 0; j < keys.length; j++) {
        targets[j + 1] = ls.labels.get(j);
        keys[j] = ls.keys.get(j).intValue();
        if (!isInt && keys[j] != (short) keys[j]) {
          Notifier.error("convert.6", where);
        }
      }
      // The keys become the operands, and JcaWriter writes their count as npairs.
      branch(isInt ? "ilookupswitch" : "slookupswitch", targets, keys);
      return;
    }
    // Only an int return type uses ireturn; byte, boolean and short all return as short.
    case Opcodes.IRETURN: add(Type.getReturnType(mn.desc).getSort() == Type.INT ? "ireturn" : "sreturn"); return;
    case Opcodes.ARETURN: add("areturn"); return;
    case Opcodes.RETURN: add("return"); return;
    case Opcodes.GETSTATIC: case Opcodes.PUTSTATIC: case Opcodes.GETFIELD: case Opcodes.PUTFIELD: {
      FieldInsnNode f = (FieldInsnNode) in;
      boolean isStatic = op == Opcodes.GETSTATIC || op == Opcodes.PUTSTATIC;
      JcConstantFieldRef r = conv.fieldRef(f.owner, f.name, f.desc, isStatic, where);
      // No instruction is emitted when no reference is returned.
      if (r == null) {
        return;
      }
      String name = (op == Opcodes.GETSTATIC || op == Opcodes.GETFIELD ? "get" : "put")
                    + (isStatic ? "static_" : "field_") + typeLetter(f.desc);
      // Instance field accesses with a pool index above 255 take the _w form.
      if (!isStatic && r.getIndex() > 255) {
        name += "_w";
      }
      add(new JcInstrFieldRef(name, r));
      return;
    }
    case Opcodes.INVOKEVIRTUAL: case Opcodes.INVOKESPECIAL: case Opcodes.INVOKESTATIC:
    case Opcodes.INVOKEINTERFACE: {
      invoke(op, (MethodInsnNode) in);
      return;
    }
    case Opcodes.NEW: add(new JcInstrClassRef("new", classRef(((TypeInsnNode) in).desc))); return;
    case Opcodes.NEWARRAY: {
      int a = ((IntInsnNode) in).operand;
      // Boolean, byte and short map to 10, 11 and 12; int, the only other type that supported()
      // lets through, maps to 13.
      add("newarray", a == Opcodes.T_BOOLEAN ? 10 : a == Opcodes.T_BYTE ? 11 : a == Opcodes.T_SHORT ? 12 : 13);
      return;
    }
    case Opcodes.ANEWARRAY: add(new JcInstrClassRef("anewarray", classRef(((TypeInsnNode) in).desc))); return;
    case Opcodes.ARRAYLENGTH: add("arraylength"); return;
    case Opcodes.ATHROW: add("athrow"); return;
    case Opcodes.CHECKCAST: case Opcodes.INSTANCEOF: {
      String d = ((TypeInsnNode) in).desc;
      String name = op == Opcodes.CHECKCAST ? "checkcast" : "instanceof";
      // Object arrays strip "[L" and ";" and use 14, primitive arrays carry no class reference and
      // are typed by their element letter, and plain classes use 0.
      if (d.startsWith("[L")) {
        add(new JcInstrClassRef(name, classRef(d.substring(2, d.length() - 1)), 14));
      } else if (d.startsWith("[")) {
        char c = d.charAt(1);
        add(new JcInstrClassRef(name, null, c == 'Z' ? 10 : c == 'B' ? 11 : c == 'S' ? 12 : 13));
      } else {
        add(new JcInstrClassRef(name, classRef(d), 0));
      }
      return;
    }
    default:
      Notifier.error("convert.3", where);
    }
  }

  private void invoke(int op, MethodInsnNode in) {
    String owner = in.owner;
    // Methods called on array types are refused.
    if (owner.startsWith("[")) {
      Notifier.error("convert.3", where);
      return;
    }
    boolean internal = conv.isInternal(owner);
    JcConstant r;
    String mnemonic;
    if (op == Opcodes.INVOKEINTERFACE) {
      // The token comes from the interface that declares the method, and nargs counts card words
      // including the receiver: an int argument adds 2.
      String decl = conv.declaringInterface(owner, in.name, in.desc);
      int token = conv.virtualMethodToken(decl, in.name, in.desc, where);
      int nargs = 1;
      for (Type t : Type.getArgumentTypes(in.desc)) nargs += t.getSort() == Type.INT ? 2 : 1;
      add(new JcInstrClassRef("invokeinterface", classRef(decl), nargs, token));
      return;
    }
    conv.importClass(owner);
    // Static calls, constructors and private methods of this package use static references;
    // internal ones carry token -1, since JcaWriter writes them as found by name.
    if (op == Opcodes.INVOKESTATIC || (op == Opcodes.INVOKESPECIAL
        && (in.name.equals("<init>") || (internal && isPrivate(owner, in.name, in.desc))))) {
      int token = internal ? -1 : conv.staticMethodToken(owner, in.name, in.desc, where);
      r = new JcConstantMethodRef(owner, in.name, in.desc, true, token);
      mnemonic = op == Opcodes.INVOKESTATIC ? "invokestatic" : "invokespecial";
    } else if (op == Opcodes.INVOKESPECIAL) {
      int token = conv.virtualMethodToken(owner, in.name, in.desc, where);
      r = new JcConstantSuperMethodRef(currentClass, in.name, in.desc, token);
      mnemonic = "invokespecial";
    } else {
      int token = conv.virtualMethodToken(owner, in.name, in.desc, where);
      r = new JcConstantMethodRef(owner, in.name, in.desc, false, token);
      mnemonic = "invokevirtual";
    }
    add(new JcInstrMethodRef(mnemonic, (JcConstantMethodRef) pkg.getConstantPool().add(r)));
  }

  private String currentClass;

  /**
   * False when the package has no such method, so the call is then treated as a super call.
   */
  private boolean isPrivate(String owner, String name, String desc) {
    JcMethod m = pkg.getMethod(owner, name, desc);
    return m != null && (m.getAccessFlags() & Opcodes.ACC_PRIVATE) != 0;
  }
}

/*
 * Builds the bytes of a Debug component for the converted package. toByteArray writes each class,
 * with its fields and methods, into body while string() collects every name into one shared table,
 * then prefixes the tag, the size and that table. Names are referred to by their index in the
 * table, in first-use order. writeMethod recomputes each method's instruction offsets to place the
 * pcs of its source line table.
 */
package com.sun.javacard.converter;

import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.instructions.JcInstrBranch;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Debug component (tag 12) of the public CAP layout, as debug.cap: names, access flags,
 * source files, field contents and line tables. Class, method and static field locations are
 * left 0; CapWriter puts the offsets of the assembled components in their place.
 */
class DebugWriter {

  private Converter conv;
  private Vector<String> strings = new Vector<String>();
  private ByteArrayOutputStream body = new ByteArrayOutputStream();
  private DataOutputStream out = new DataOutputStream(body);

  DebugWriter(Converter conv) {
    this.conv = conv;
  }

  /**
   * The index of s in the table, adding it on first use, so a repeated name shares one entry; null
   * maps to 0xFFFF, e.g. for a class with no superclass.
   */
  private int string(String s) {
    if (s == null) {
      return 0xFFFF;
    }
    if (!strings.contains(s)) {
      strings.addElement(s);
    }
    return strings.indexOf(s);
  }

  byte[] toByteArray() throws IOException {
    JcPackage pkg = conv.getJcPackage();
    out.writeShort(string(pkg.getPackageName()));
    out.writeShort(pkg.getClasses().length);
    for (JcClass c : pkg.getClasses()) {
      String source = conv.getSourceFile(c.getClassName());
      out.writeShort(string(c.getClassName()));
      out.writeShort(c.getAccessFlags() & 0xFFFF);
      out.writeShort(0);
      out.writeShort(string(c.getSuperClassName()));
      // A class without a SourceFile attribute gets the empty string, not 0xFFFF.
      out.writeShort(string(source == null ? "" : source));
      // Only direct interfaces are listed, and their count takes one byte.
      out.writeByte(c.interfaces.length);
      out.writeShort(c.getFields().length);
      out.writeShort(c.getMethods().length);
      for (String i : c.interfaces) {
        out.writeShort(string(i));
      }
      for (JcField f : c.getFields()) {
        out.writeShort(string(f.getFieldName()));
        out.writeShort(string(f.getFieldDescriptor()));
        out.writeShort(f.getAccessFlags() & 0xFFFF);
        // The four-byte word holds a constant's value, 0 for any other static field, and the token
        // for an instance field.
        if (f.isConstant) {
          out.writeInt(((Number) f.value).intValue());
        } else {
          out.writeInt(Modifier.isStatic(f.getAccessFlags()) ? 0 : f.token & 0xFF);
        }
      }
      for (JcMethod m : c.getMethods()) {
        writeMethod(m);
      }
    }
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(all);
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    DataOutputStream t = new DataOutputStream(table);
    t.writeShort(strings.size());
    for (String s : strings) {
      t.writeUTF(s);
    }
    // The size covers the string table and the body but not the tag and size themselves; writeUTF
    // gives each string a two-byte length.
    d.writeByte(12);
    d.writeShort(table.size() + body.size());
    table.writeTo(d);
    body.writeTo(d);
    return all.toByteArray();
  }

  /**
   * The pcs follow the assembler: a short branch whose target is out of a byte's reach takes
   * the _w form, until the sizes settle. No local variable table is written.
   */
  private void writeMethod(JcMethod m) throws IOException {
    out.writeShort(string(m.getMethodName()));
    out.writeShort(string(m.getMethodDescriptor()));
    out.writeShort(m.getAccessFlags() & 0xFFFF);
    out.writeShort(0);
    Vector<JcInstruction> code = new Vector<JcInstruction>();
    for (JcInstruction j = m.getCode(); j != null; j = j.getNextInstr()) {
      code.addElement(j);
    }
    // Offsets are recomputed until no more branches widen: a widened branch is one byte longer,
    // which moves later offsets and can push another branch out of range. E.g. a branch at pc 10
    // to a target at 140 has d = 130 > 127, so it widens and every later pc grows by one.
    Hashtable<JcInstruction, Integer> pcs = new Hashtable<JcInstruction, Integer>();
    Vector<JcInstruction> wide = new Vector<JcInstruction>();
    int size = 0;
    boolean changed = true;
    while (changed) {
      changed = false;
      size = 0;
      for (JcInstruction j : code) {
        pcs.put(j, Integer.valueOf(size));
        size += j.getSize() + (wide.contains(j) ? 1 : 0);
      }
      for (JcInstruction j : code) {
        // Switches and branches already in _w form are passed over; the first target is the one a
        // plain branch jumps to.
        if (j instanceof JcInstrBranch && !j.getMnemonic().endsWith("switch")
            && !j.getMnemonic().endsWith("_w") && !wide.contains(j)) {
          int d = pcs.get(((JcInstrBranch) j).getTargets()[0]).intValue() - pcs.get(j).intValue();
          if (d < -128 || d > 127) {
            wide.addElement(j);
            changed = true;
          }
        }
      }
    }
    // The header kind is 0 with no code, 4 when stack, args or locals exceed 15, else 2.
    boolean big = m.maxStack > 15 || m.nargs > 15 || m.maxLocals > 15;
    out.writeByte(code.isEmpty() ? 0 : big ? 4 : 2);
    out.writeShort(size);
    Vector<int[]> lines = new Vector<int[]>();
    for (JcInstruction j : code) {
      int pc = pcs.get(j).intValue();
      int[] last = lines.isEmpty() ? null : lines.lastElement();
      if (j.getSourceLineNumber() >= 0 && (last == null || last[2] != j.getSourceLineNumber())) {
        if (last != null) {
          last[1] = pc - 1;
        }
        lines.addElement(new int[] { pc, pc, j.getSourceLineNumber() });
      }
    }
    if (!lines.isEmpty()) {
      lines.lastElement()[1] = size - 1;
    }
    // Zero local variable entries.
    out.writeShort(0);
    out.writeShort(lines.size());
    for (int[] l : lines) {
      out.writeShort(l[0]);
      out.writeShort(l[1]);
      out.writeShort(l[2]);
    }
  }
}

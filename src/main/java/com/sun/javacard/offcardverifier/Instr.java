/*
 * Decodes one Java Card instruction at a pc into an Instr, or a table or lookup switch subclass,
 * by looking up the opcode's character in FORMAT, which picks the operand layout and the
 * instruction length. Switch tables are parsed and range-checked. Any opcode whose format is '?'
 * is rejected, and so is an instruction that runs past the given code length. NAMES supplies
 * mnemonics for toString, and isBackwardBranch tells whether a decoded branch jumps backward.
 */
package com.sun.javacard.offcardverifier;

import java.util.StringTokenizer;

/**
 * A decoded Java Card instruction: opcode, length and operands. FORMAT gives the operands of each
 * opcode: '-' none, 'b' s1, 's' s2, 'i' s4, 'x' u1 index, 'f' u1 constant pool index, 'X' u2
 * constant pool index, 'c' u1 index and s1, 'C' u1 index and s2, 'j' s1 branch, 'J' s2 branch,
 * 'm' u1 m|n, 'n' invokeinterface (u1 nargs, u2 index, u1 token), 't' u1 atype and u2 index, 'T'
 * tableswitch, 'L' lookupswitch, '?' not allowed in a CAP file.
 */
public class Instr {

    /**
     * Holds one character per opcode, starting from 0: opcode 16 (bspush) is 'b', and 21 to 23
     * (aload, sload, iload) are 'x'.
     */
    static final String FORMAT =
        "----------------bsbsixxx----------------xxx--------------------mm"
        + "------------------------cc-----jjjjjjjjjjjjjjjjjJxTTLL----XXXXXXXX"
        + "ffffffffXXXnXxX--ttCCJJJJJJJJJJJJJJJJJXXXXffffXXXXffff";

    static final String[] NAMES = names(
        "nop aconst_null sconst_m1 sconst_0 sconst_1 sconst_2 sconst_3 sconst_4 sconst_5 iconst_m1 "
        + "iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 bspush sspush bipush sipush iipush "
        + "aload sload iload aload_0 aload_1 aload_2 aload_3 sload_0 sload_1 sload_2 sload_3 iload_0 "
        + "iload_1 iload_2 iload_3 aaload baload saload iaload astore sstore istore astore_0 astore_1 "
        + "astore_2 astore_3 sstore_0 sstore_1 sstore_2 sstore_3 istore_0 istore_1 istore_2 istore_3 "
        + "aastore bastore sastore iastore pop pop2 dup dup2 dup_x swap_x sadd iadd ssub isub smul "
        + "imul sdiv idiv srem irem sneg ineg sshl ishl sshr ishr sushr iushr sand iand sor ior sxor "
        + "ixor sinc iinc s2b s2i i2b i2s icmp ifeq ifne iflt ifge ifgt ifle ifnull ifnonnull "
        + "if_acmpeq if_acmpne if_scmpeq if_scmpne if_scmplt if_scmpge if_scmpgt if_scmple goto jsr "
        + "ret stableswitch itableswitch slookupswitch ilookupswitch areturn sreturn ireturn return "
        + "getstatic_a getstatic_b getstatic_s getstatic_i putstatic_a putstatic_b putstatic_s "
        + "putstatic_i getfield_a getfield_b getfield_s getfield_i putfield_a putfield_b putfield_s "
        + "putfield_i invokevirtual invokespecial invokestatic invokeinterface new newarray anewarray "
        + "arraylength athrow checkcast instanceof sinc_w iinc_w ifeq_w ifne_w iflt_w ifge_w ifgt_w "
        + "ifle_w ifnull_w ifnonnull_w if_acmpeq_w if_acmpne_w if_scmpeq_w if_scmpne_w if_scmplt_w "
        + "if_scmpge_w if_scmpgt_w if_scmple_w goto_w getfield_a_w getfield_b_w getfield_s_w "
        + "getfield_i_w getfield_a_this getfield_b_this getfield_s_this getfield_i_this putfield_a_w "
        + "putfield_b_w putfield_s_w putfield_i_w putfield_a_this putfield_b_this putfield_s_this "
        + "putfield_i_this");

    public int opcode;
    /**
     * Stays 1 for '-' formats; decode sets it for the other operand formats.
     */
    int len = 1;
    /** Operands in the order of FORMAT; branch offsets are relative to the instruction. */
    int op1, op2, op3;

    public Instr(int opc) { opcode = opc; }

    public int length() { return len; }

    char format() { return format(opcode); }

    /**
     * Opcodes past the end of FORMAT read as '?', so decode rejects them.
     */
    static char format(int opc) { return opc < FORMAT.length() ? FORMAT.charAt(opc) : '?'; }

    public boolean isBackwardBranch() {
        // Only 'j' and 'J' formats count as branches here; a negative relative offset means a jump
        // back.
        return (format() == 'j' || format() == 'J') && op1 < 0;
    }

    public String toString() {
        // Opcodes past the name table print as impdep plus opcode - 253, so 254 gives impdep1.
        return opcode < NAMES.length ? NAMES[opcode] : "impdep" + (opcode - 253);
    }

    private static String[] names(String s) {
        StringTokenizer t = new StringTokenizer(s);
        String[] n = new String[t.countTokens()];
        for (int i = 0; i < n.length; i++) n[i] = t.nextToken();
        return n;
    }

    /** Decodes the instruction at offset pc of code; max is the code length. */
    static Instr decode(Safeptr code, int pc, int max) {
        Safeptr p = code.offset(pc);
        int opc = p.u1(0);
        Instr in;
        switch (format(opc)) {
        case 'T': {
            InstrTableSwitch ts = new InstrTableSwitch(opc);
            ts.dfl = p.s2(1);
            // Opcode 116 (itableswitch) stores s4 low and high at 3 and 7, with offsets from 11;
            // the short form uses s2 at 3 and 5, with offsets from 7.
            ts.low = opc == 116 ? p.s4(3) : p.s2(3);
            ts.high = opc == 116 ? p.s4(7) : p.s2(5);
            // Long arithmetic keeps high - low from overflowing: low -2147483648 and high
            // 2147483647 give 4294967295 here, not the -1 that int arithmetic would give. Negative
            // ranges, and ranges at least as large as the code, are rejected before the offsets
            // array is allocated.
            if ((long) ts.high - ts.low < 0 || (long) ts.high - ts.low >= max)
                throw new VerifierError("Instr.2", pc);
            ts.offsets = new int[ts.high - ts.low + 1];
            for (int i = 0; i < ts.offsets.length; i++)
                ts.offsets[i] = p.s2((opc == 116 ? 11 : 7) + 2 * i);
            in = ts;
            break;
        }
        case 'L': {
            InstrLookupSwitch ls = new InstrLookupSwitch(opc);
            ls.dfl = p.s2(1);
            int n = p.u2(3);
            // Each pair is a match followed by an s2 offset: 6 bytes with the s4 matches of
            // ilookupswitch, 4 bytes otherwise.
            int w = opc == 118 ? 6 : 4;
            ls.matches = new int[n];
            ls.offsets = new int[n];
            for (int i = 0; i < n; i++) {
                ls.matches[i] = opc == 118 ? p.s4(5 + w * i) : p.s2(5 + w * i);
                ls.offsets[i] = p.s2(5 + w * i + w - 2);
                // Matches must strictly increase, which also rejects duplicates.
                if (i > 0 && ls.matches[i] <= ls.matches[i - 1])
                    throw new VerifierError("Instr.3", pc);
            }
            // The opcode, s2 default and u2 pair count take 5 bytes, so slookupswitch with 2 pairs
            // is 5 + 4 * 2 = 13 bytes.
            ls.len = 5 + w * n;
            in = ls;
            break;
        }
        default:
            in = new Instr(opc);
            switch (in.format()) {
            case 'b': case 'j': in.op1 = p.s1(1); in.len = 2; break;
            case 's': case 'J': in.op1 = p.s2(1); in.len = 3; break;
            case 'i': in.op1 = p.s4(1); in.len = 5; break;
            case 'x': case 'f': case 'm': in.op1 = p.u1(1); in.len = 2; break;
            case 'X': in.op1 = p.u2(1); in.len = 3; break;
            case 'c': in.op1 = p.u1(1); in.op2 = p.s1(2); in.len = 3; break;
            case 'C': in.op1 = p.u1(1); in.op2 = p.s2(2); in.len = 4; break;
            case 'n': in.op1 = p.u1(1); in.op2 = p.u2(2); in.op3 = p.u1(4); in.len = 5; break;
            case 't': in.op1 = p.u1(1); in.op2 = p.u2(2); in.len = 4; break;
            case '-': break;
            default: throw new VerifierError("Instr.1", opc, pc);
            }
        }
        // Keeps the whole instruction inside the method's code, whose length is max.
        if (pc + in.length() > max)
            throw new VerifierError("Instr.4", pc);
        return in;
    }
}

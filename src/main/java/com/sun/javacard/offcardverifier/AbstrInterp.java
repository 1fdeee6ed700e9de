/*
 * Checks one method's bytecode by abstract interpretation. run decodes the code into instrs and
 * handlers, builds the entry state from the receiver and argument types, then keeps taking a state
 * off the work list and executing it. execute loads the state into the working fields pc, contour,
 * locals, stack and sp, flows it to every exception handler covering pc, applies transfer and
 * flows the result to each successor. flow merges every incoming state into the one stored for its
 * pc and contour and requeues it only when something changed, so the loop ends at a fixpoint.
 */
package com.sun.javacard.offcardverifier;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Verifies the bytecode of one method by abstract interpretation: a worklist of states (one per pc
 * and contour, so subroutines are verified once per calling context), each run through the
 * transfer rule of its instruction, states meeting at one point merged with lub.
 */
class AbstrInterp {

    /**
     * Tracing in execute happens only when the verifier's verbosity exceeds 2.
     */
    static void initialize() {
        Verifier.printTrace = Verifier.verbose > 2;
    }

    private final ClassDescriptor cd;
    private final MethodDescriptor md;
    private final TypeMethod mty;
    private final Safeptr code;
    private final int codeOfs, codeLen, maxStack, maxLocals, thisClass;
    private Instr[] instrs;
    private ExnHandler[] handlers;
    /**
     * Maps each state to itself; a lookup with a freshly built State finds the stored state equal
     * to it, into which the new one is merged.
     */
    private Hashtable states = new Hashtable();
    /**
     * Pending states; run removes from the end, so this works as a stack.
     */
    private Vector work = new Vector();

    /**
     * Working copy of the state being executed; transfer and its helpers read and change these,
     * and pc also feeds run's error message.
     */
    private int pc;
    private Contour contour;
    private Type[] locals;
    private Type[] stack;
    private int sp;

    AbstrInterp(ClassDescriptor cd, MethodDescriptor md, TypeMethod mty, int codeOfs, int maxStack,
                int maxLocals) {
        this.cd = cd;
        this.md = md;
        this.mty = mty;
        this.codeOfs = codeOfs;
        // pc values throughout are relative to codeOfs, the method's start in the method
        // component.
        this.code = Cap.Method.offset(codeOfs);
        this.codeLen = md.bytecodeCount();
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        this.thisClass = cd.thisClass();
    }

    void run() {
        pc = 0;
        try {
            decode();
            Type[] l = new Type[maxLocals];
            int n = 0;
            // Slot 0 holds the receiver: in a constructor of any class but Object it is an
            // uninitialized TypeInit with pcNew -1, marking the not-yet-constructed this;
            // otherwise it is an initialized reference of this class.
            if (!md.isStatic())
                l[n++] = md.isInit() && thisClass != Classref.Object
                    ? new TypeInit(thisClass, -1) : new TypeClass(thisClass);
            // Arguments fill the following slots in order; more than maxLocals of them is an
            // error.
            for (int i = 0; i < mty.args.length; i++) {
                if (n >= maxLocals)
                    throw new VerifierError("AbstrInterp.4", maxLocals);
                l[n++] = mty.args[i].normalize();
            }
            if (Verifier.verbose > 1)
                Messages.println("AbstrInterp.2", Classref.pretty(thisClass), md.token(), md.methodOffset());
            // Execution starts at pc 0 with an empty contour and an empty stack.
            flow(0, Contour.EMPTY, l, new Type[maxStack], 0);
            // The loop ends once flow stops queuing states, i.e. once no merge changes a stored
            // state.
            while (!work.isEmpty()) {
                State s = (State) work.remove(work.size() - 1);
                execute(s);
            }
        } catch (VerifierError e) {
            throw new VerifierError("AbstrInterp.1", new Object[] {Classref.pretty(thisClass),
                new Integer(md.token()), new Integer(md.methodOffset()), new Integer(pc), e.getMessage()});
        }
    }

    /** Decodes every instruction, records the constant pool index locations and the handlers. */
    private void decode() {
        instrs = new Instr[codeLen];
        handlers = new ExnHandler[codeLen];
        // Advancing by each instruction's length leaves non-null entries only at instruction
        // starts, which flow relies on to reject jumps into the middle of an instruction.
        for (pc = 0; pc < codeLen; pc += instrs[pc].length()) {
            Instr in = Instr.decode(code, pc, codeLen);
            instrs[pc] = in;
            char f = in.format();
            // Records where one- or two-byte constant pool indices sit in the component, depending
            // on the instruction format, one or two bytes past the opcode.
            if (f == 'f')
                Cap.Method.byteIndexLocs.set(codeOfs + pc + 1);
            else if (f == 'X')
                Cap.Method.byte2IndexLocs.set(codeOfs + pc + 1);
            else if (f == 'n' || (f == 't' && (in.op1 == 0 || in.op1 == 14)))
                Cap.Method.byte2IndexLocs.set(codeOfs + pc + 2);
        }
        MethodComponent m = Cap.Method;
        // Handlers are walked last to first and each is prepended at every pc it covers, so each
        // pc's list ends up in table order, first handler first.
        for (int h = md.handlerIndex() + md.handlerCount() - 1; h >= md.handlerIndex(); h--) {
            int c = m.handlerCatch(h);
            // A catch index of 0 gives a handler typed as Throwable.
            int type = c == 0 ? Classref.refForName("java/lang/Throwable") : Cap.ConstantPool.classref(c);
            // Handler start and target are component offsets; subtracting codeOfs makes them
            // method-relative.
            for (int i = m.handlerStart(h); i < m.handlerStart(h) + m.handlerLength(h); i++)
                handlers[i - codeOfs] = new ExnHandler(m.handlerTarget(h) - codeOfs, type, handlers[i - codeOfs]);
        }
    }

    /** Merges a state into the one known at (target, contour); queues it if it changed. */
    private void flow(int target, Contour c, Type[] l, Type[] st, int n) {
        // Rejects targets outside the code or not at an instruction start.
        if (target < 0 || target >= codeLen || instrs[target] == null)
            throw new VerifierError("AbstrInterp.3", target);
        State s = new State(target, c, l, st, n);
        State old = (State) states.get(s);
        // On a first visit the arrays are copied so the caller's later changes don't reach the
        // stored state.
        if (old == null) {
            s.locals = l.clone();
            s.stack = st.clone();
            states.put(s, s);
            work.add(s);
            return;
        }
        // Paths meeting at one point must have equal stack heights; one arriving with 1 entry and
        // another with 2 fails.
        if (old.sp != n)
            throw new VerifierError("AbstrInterp.5", old.sp, n);
        boolean changed = false;
        // Each stack slot becomes the lub of both types; a null lub means they have no common
        // type, which is an error.
        for (int i = 0; i < n; i++) {
            Type t = old.stack[i].lub(st[i]);
            if (t == null)
                throw new VerifierError("AbstrInterp.6", i, old.stack[i], st[i]);
            if (!t.equals(old.stack[i])) {
                old.stack[i] = t;
                changed = true;
            }
        }
        // A local already null stays null; otherwise it becomes the lub, or null when the incoming
        // local is null or the types don't meet, which makes the local unusable from here on
        // instead of failing.
        for (int i = 0; i < l.length; i++) {
            if (old.locals[i] == null) continue;
            Type t = l[i] == null ? null : old.locals[i].lub(l[i]);
            if (t == null || !t.equals(old.locals[i])) {
                old.locals[i] = t;
                changed = true;
            }
        }
        // A changed state is queued only if not already waiting, so no state is in the work list
        // twice.
        if (changed && !work.contains(old))
            work.add(old);
    }

    private void execute(State s) {
        pc = s.pc;
        contour = s.contour;
        // Copies keep the stored state as merged; transfer only alters the working arrays.
        locals = s.locals.clone();
        stack = s.stack.clone();
        sp = s.sp;
        Instr in = instrs[pc];
        if (Verifier.printTrace) {
            System.out.print(pc + contour.toString() + ": ");
            State.printLocals(locals);
            State.printStack(stack, sp);
            System.out.println(" " + in);
        }
        // Each covering handler receives the locals as they are before the instruction, with a
        // stack holding only the caught type.
        for (ExnHandler h = handlers[pc]; h != null; h = h.next) {
            if (maxStack < 1)
                throw new VerifierError("AbstrInterp.7", maxStack);
            Type[] st = new Type[maxStack];
            st[0] = h.catchType;
            flow(h.target, contour, locals, st, 1);
        }
        // Before a backward jump no uninitialized object may remain anywhere; indices below sp
        // walk the stack, the rest walk the locals.
        if (in.isBackwardBranch())
            for (int i = 0; i < sp + locals.length; i++)
                if ((i < sp ? stack[i] : locals[i - sp]) instanceof TypeInit)
                    throw new VerifierError("AbstrInterp.8");
        // Falling through past the last instruction is an error.
        if (transfer(in)) {
            if (pc + in.length() >= codeLen)
                throw new VerifierError("AbstrInterp.9");
            flow(pc + in.length(), contour, locals, stack, sp);
        }
    }

    // Stack and locals

    private Type pop() {
        if (sp == 0)
            throw new VerifierError("AbstrInterp.10");
        return stack[--sp];
    }

    /**
     * An int takes two stack slots, Int then the Int2 marker above it; every int use also records
     * in the header that ints are used.
     */
    private void push(Type t) {
        if (sp + t.wordSize() > maxStack)
            throw new VerifierError("AbstrInterp.11", maxStack);
        stack[sp++] = t;
        if (t.equals(Type.Int)) {
            ints();
            stack[sp++] = Type.Int2;
        }
    }

    /**
     * An uninitialized object matches only an expected TypeInit, so it cannot pass where an
     * initialized reference is required.
     */
    private void expect(Type found, Type expected) {
        if (found instanceof TypeInit && !(expected instanceof TypeInit))
            throw new VerifierError("AbstrInterp.12", found);
        if (!found.isSubtype(expected))
            throw new VerifierError("AbstrInterp.13", found, expected);
    }

    /**
     * For an int, the Int2 marker on top is popped first, then the Int below it.
     */
    private void pop(Type expected) {
        if (expected.equals(Type.Int)) {
            ints();
            expect(pop(), Type.Int2);
        }
        expect(pop(), expected);
    }

    private static boolean isRef(Type t) {
        return t instanceof TypeClass || t instanceof TypeArray || t instanceof TypeNull;
    }

    private Type popRef() {
        Type t = pop();
        if (t instanceof TypeInit)
            throw new VerifierError("AbstrInterp.12", t);
        if (!isRef(t))
            throw new VerifierError("AbstrInterp.14", t);
        return t;
    }

    /** Pops an array of the given type, of references for null, any for Type.Null. */
    private Type popArray(Type expected) {
        Type t = popRef();
        if (t instanceof TypeNull) return t;
        if (!(t instanceof TypeArray) || !(expected == Type.Null || (expected == null
                ? ((TypeArray) t).eltType instanceof TypeClass : t.isSubtype(expected))))
            throw new VerifierError("AbstrInterp.13", t, expected == null ? "Object[]" : expected);
        return t;
    }

    /**
     * Expected Type.Null accepts any reference or uninitialized object; otherwise the local must
     * be a subtype of expected, and an int also needs Int2 in the next slot.
     */
    private Type local(int i, Type expected) {
        if (i + expected.wordSize() > maxLocals)
            throw new VerifierError("AbstrInterp.4", i);
        Type t = locals[i];
        if (t == null)
            throw new VerifierError("AbstrInterp.15", i);
        if (expected.equals(Type.Int)) {
            ints();
            if (!Type.Int2.equals(locals[i + 1]))
                throw new VerifierError("AbstrInterp.13", t, expected);
        }
        if (expected != Type.Null) expect(t, expected);
        else if (!isRef(t) && !(t instanceof TypeInit))
            throw new VerifierError("AbstrInterp.14", t);
        return t;
    }

    /**
     * A write breaks any int it overlaps: an int starting one slot below loses its first half, and
     * a one-word write over an int's first slot clears its Int2 half. With an int in slots 2-3,
     * storing a short at 3 nulls slot 2.
     */
    private void store(int i, Type t) {
        if (i + t.wordSize() > maxLocals)
            throw new VerifierError("AbstrInterp.4", i);
        if (i > 0 && Type.Int.equals(locals[i - 1])) locals[i - 1] = null;
        if (Type.Int.equals(locals[i]) && t.wordSize() == 1) locals[i + 1] = null;
        locals[i] = t;
        if (t.equals(Type.Int)) locals[i + 1] = Type.Int2;
    }

    /** No int may be split at that stack depth. */
    private void cut(int depth) {
        if (depth < 0)
            throw new VerifierError("AbstrInterp.10");
        if (depth < sp && Type.Int2.equals(stack[depth]))
            throw new VerifierError("AbstrInterp.16", stack[depth - 1]);
    }

    private void ints() { Cap.Header.useInts(); }

    /**
     * offset is relative to the branching instruction's own pc.
     */
    private void branch(int offset) {
        flow(pc + offset, contour, locals, stack, sp);
    }

    /**
     * Turns every copy of one uninitialized object into the initialized type after its constructor
     * call.
     */
    private void replace(Type from, Type to) {
        for (int i = 0; i < sp; i++) if (from.equals(stack[i])) stack[i] = to;
        for (int i = 0; i < locals.length; i++) if (from.equals(locals[i])) locals[i] = to;
    }

    /**
     * Value type that field stores pop, indexed by kind; kind 0 pops the field's own type instead.
     */
    private static final Type[] KIND = { Type.Null, Type.Short, Type.Short, Type.Int };

    /** Field type for the field instructions: kind 0 reference, 1 byte or boolean, 2 short, 3 int. */
    private Type fieldType(FieldTypeAndFlags f, int kind) {
        // Checks the field's declared type against the kind the instruction was chosen for, and
        // returns the normalized type used on the stack.
        Type t = f.fty;
        boolean ok = kind == 0 ? isRef(t.normalize())
            : kind == 1 ? t.equals(Type.Byte) || t.equals(Type.Boolean)
            : kind == 2 ? t.equals(Type.Short) : t.equals(Type.Int);
        if (!ok)
            throw new VerifierError("AbstrInterp.17", t, Instr.NAMES[instrs[pc].opcode]);
        return t.normalize();
    }

    /**
     * Static and instance field references are looked up under different tags.
     */
    private FieldTypeAndFlags field(int index, boolean isStatic) {
        return (FieldTypeAndFlags) Cap.ConstantPool.entry(index, isStatic ? 5 : 2, isStatic ? 5 : 2);
    }

    private Type receiver(int index) { return new TypeClass(Cap.ConstantPool.classOf[index]); }

    private void getfield(int index, int kind, Type obj) {
        Type t = fieldType(field(index, false), kind);
        expect(obj, receiver(index));
        push(t);
    }

    /**
     * The value is popped before the object; with fromStack false the object is local 0. An
     * uninitialized this (pcNew -1) may store into its own class's fields before its constructor
     * call; any other object must be of the field's class.
     */
    private void putfield(int index, int kind, boolean fromStack) {
        Type t = fieldType(field(index, false), kind);
        pop(kind == 0 ? t : KIND[kind]);
        Type obj = fromStack ? pop() : local(0, Type.Null);
        if (obj instanceof TypeInit && ((TypeInit) obj).pcNew == -1
            && Cap.ConstantPool.classOf[index] == thisClass)
            return;
        expect(obj, receiver(index));
    }

    /**
     * Pops last argument first, since it lies on top.
     */
    private void popArgs(TypeMethod m) {
        for (int i = m.args.length - 1; i >= 0; i--)
            expect(pop(), m.args[i].normalize());
    }

    private void pushResult(TypeMethod m) {
        if (!m.res.equals(Type.Void)) push(m.res.normalize());
    }

    private MethodTypeAndFlags method(int index, int tag, int tag2) {
        return (MethodTypeAndFlags) Cap.ConstantPool.entry(index, tag, tag2);
    }

    /**
     * The instruction's kind must match the method's result; any two reference types match here,
     * the exact type being checked by the caller.
     */
    private void checkReturn(Type expected) {
        if (!mty.res.normalize().equals(expected) && !(isRef(expected) && isRef(mty.res.normalize())))
            throw new VerifierError("AbstrInterp.18", expected, mty.res);
    }

    /** Applies the rule of the instruction; true iff execution may continue with the next one. */
    private boolean transfer(Instr in) {
        int opc = in.opcode;
        switch (opc) {
        case 0: return true;
        case 1: push(Type.Null); return true;
        case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 16: case 17:
            push(Type.Short); return true;
        case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 18: case 19: case 20:
            ints(); push(Type.Int); return true;
        case 21: push(local(in.op1, Type.Null)); return true;
        case 22: local(in.op1, Type.Short); push(Type.Short); return true;
        case 23: local(in.op1, Type.Int); push(Type.Int); return true;
        // The local index is in the opcode: opc - 24 gives slots 0 to 3; the same holds for the
        // next two groups.
        case 24: case 25: case 26: case 27: push(local(opc - 24, Type.Null)); return true;
        case 28: case 29: case 30: case 31: local(opc - 28, Type.Short); push(Type.Short); return true;
        case 32: case 33: case 34: case 35: local(opc - 32, Type.Int); push(Type.Int); return true;
        // Pushes the element type of a reference array, or null when the array itself is null.
        case 36: {
            pop(Type.Short);
            Type a = popArray(null);
            push(a instanceof TypeNull ? a : ((TypeArray) a).eltType);
            return true;
        }
        case 37: pop(Type.Short); popArray(Type.ByteArray); push(Type.Short); return true;
        case 38: pop(Type.Short); popArray(Type.ShortArray); push(Type.Short); return true;
        case 39: ints(); pop(Type.Short); popArray(Type.IntArray); push(Type.Int); return true;
        // A reference, uninitialized object or return address may be stored, so a subroutine can
        // keep its return address in a local.
        case 40: case 43: case 44: case 45: case 46: {
            Type t = pop();
            if (!isRef(t) && !(t instanceof TypeInit) && !(t instanceof TypeRetaddr))
                throw new VerifierError("AbstrInterp.14", t);
            store(opc == 40 ? in.op1 : opc - 43, t);
            return true;
        }
        case 41: case 47: case 48: case 49: case 50:
            pop(Type.Short); store(opc == 41 ? in.op1 : opc - 47, Type.Short); return true;
        case 42: case 51: case 52: case 53: case 54:
            pop(Type.Int); store(opc == 42 ? in.op1 : opc - 51, Type.Int); return true;
        case 55: popRef(); pop(Type.Short); popArray(null); return true;
        case 56: pop(Type.Short); pop(Type.Short); popArray(Type.ByteArray); return true;
        case 57: pop(Type.Short); pop(Type.Short); popArray(Type.ShortArray); return true;
        case 58: pop(Type.Int); pop(Type.Short); popArray(Type.IntArray); return true;
        // Drops one or two words; cut stops the drop from splitting an int, so opc 59 with an int
        // on top fails because slot sp-1 is its Int2 half.
        case 59: case 60: {
            cut(sp - (opc - 58));
            sp -= opc - 58;
            return true;
        }
        case 61: case 62: dupX(opc - 60, 0); return true;
        // op1 holds m in the high nibble and n in the low one; 0x23 copies the top 2 words 3 words
        // down.
        case 63: dupX(in.op1 >> 4, in.op1 & 0xF); return true;
        // Swaps the top m words with the n below, each 1 or 2: m=1, n=2 turns [a b c] into [c a
        // b].
        case 64: {
            int m = in.op1 >> 4, n = in.op1 & 0xF;
            if (m < 1 || m > 2 || n < 1 || n > 2)
                throw new VerifierError("AbstrInterp.19", in.op1);
            cut(sp - m);
            cut(sp - m - n);
            Type[] top = new Type[m + n];
            System.arraycopy(stack, sp - m, top, 0, m);
            System.arraycopy(stack, sp - m - n, top, m, n);
            System.arraycopy(top, 0, stack, sp - m - n, m + n);
            return true;
        }
        case 65: case 67: case 69: case 71: case 73: case 77: case 79: case 81: case 83: case 85: case 87:
            pop(Type.Short); pop(Type.Short); push(Type.Short); return true;
        case 66: case 68: case 70: case 72: case 74: case 78: case 80: case 82: case 84: case 86: case 88:
            pop(Type.Int); pop(Type.Int); push(Type.Int); return true;
        case 75: pop(Type.Short); push(Type.Short); return true;
        case 76: pop(Type.Int); push(Type.Int); return true;
        // These only check the local's type and leave the stack untouched.
        case 89: case 150: local(in.op1, Type.Short); return true;
        case 90: case 151: local(in.op1, Type.Int); return true;
        case 91: pop(Type.Short); push(Type.Short); return true;
        case 92: pop(Type.Short); ints(); push(Type.Int); return true;
        case 93: case 94: pop(Type.Int); push(Type.Short); return true;
        case 95: pop(Type.Int); pop(Type.Int); push(Type.Short); return true;
        case 96: case 97: case 98: case 99: case 100: case 101:
        case 152: case 153: case 154: case 155: case 156: case 157:
            pop(Type.Short); branch(in.op1); return true;
        case 102: case 103: case 158: case 159: popRef(); branch(in.op1); return true;
        case 104: case 105: case 160: case 161: popRef(); popRef(); branch(in.op1); return true;
        case 106: case 107: case 108: case 109: case 110: case 111:
        case 162: case 163: case 164: case 165: case 166: case 167:
            pop(Type.Short); pop(Type.Short); branch(in.op1); return true;
        // Unconditional jump: nothing falls through.
        case 112: case 168: branch(in.op1); return false;
        // The return address is the next instruction; calling again from a call site already on
        // the contour is rejected. The target gets the contour extended by ret, so the subroutine
        // is checked once per calling context.
        case 113: {
            int ret = pc + in.length();
            if (contour.contains(ret))
                throw new VerifierError("AbstrInterp.20");
            push(new TypeRetaddr(ret));
            flow(pc + in.op1, contour.push(ret), locals, stack, sp);
            return false;
        }
        // The local must hold the return address on top of the contour; control returns there with
        // that entry popped.
        case 114: {
            if (contour.isEmpty())
                throw new VerifierError("AbstrInterp.21");
            local(in.op1, new TypeRetaddr(contour.top()));
            flow(contour.top(), contour.pop(), locals, stack, sp);
            return false;
        }
        // Flows to every case target and the default; opc 115 and 117 pop a short, the others an
        // int.
        case 115: case 116: case 117: case 118: {
            pop(opc == 115 || opc == 117 ? Type.Short : Type.Int);
            int[] offsets = opc < 117 ? ((InstrTableSwitch) in).offsets : ((InstrLookupSwitch) in).offsets;
            for (int i = 0; i < offsets.length; i++) branch(offsets[i]);
            branch(opc < 117 ? ((InstrTableSwitch) in).dfl : ((InstrLookupSwitch) in).dfl);
            return false;
        }
        // The popped reference must be a subtype of the declared result.
        case 119: {
            checkReturn(Type.Null);
            expect(popRef(), mty.res.normalize());
            return false;
        }
        case 120: checkReturn(Type.Short); pop(Type.Short); return false;
        case 121: checkReturn(Type.Int); pop(Type.Int); return false;
        case 122: checkReturn(Type.Void); return false;
        // Static field loads; opc - 123 gives the kind 0 to 3.
        case 123: case 124: case 125: case 126:
            push(fieldType(field(in.op1, true), opc - 123)); return true;
        case 127: case 128: case 129: case 130: {
            Type t = fieldType(field(in.op1, true), opc - 127);
            pop(opc == 127 ? t : KIND[opc - 127]);
            return true;
        }
        // Instance field loads; the object comes from the stack, or for opc 173 to 176 from local
        // 0.
        case 131: case 132: case 133: case 134: getfield(in.op1, opc - 131, pop()); return true;
        case 169: case 170: case 171: case 172: getfield(in.op1, opc - 169, pop()); return true;
        case 173: case 174: case 175: case 176:
            getfield(in.op1, opc - 173, local(0, Type.Null)); return true;
        case 135: case 136: case 137: case 138: putfield(in.op1, opc - 135, true); return true;
        case 177: case 178: case 179: case 180: putfield(in.op1, opc - 177, true); return true;
        case 181: case 182: case 183: case 184: putfield(in.op1, opc - 181, false); return true;
        // Pops the arguments, then a receiver that must be of the entry's class.
        case 139: {
            MethodTypeAndFlags m = method(in.op1, 3, 3);
            popArgs(m.mty);
            expect(pop(), receiver(in.op1));
            pushResult(m.mty);
            return true;
        }
        case 140: invokespecial(in.op1); return true;
        // Needs flag 0x08 set, which invokespecial rejects, and has no receiver to pop.
        case 141: {
            MethodTypeAndFlags m = method(in.op1, 6, 6);
            if ((m.flags & 0x08) == 0)
                throw new VerifierError("AbstrInterp.22");
            popArgs(m.mty);
            pushResult(m.mty);
            return true;
        }
        // The class's access flags need bit 0x40, and op1 must equal the arguments' word size plus
        // one for the receiver.
        case 142: {
            int ref = Cap.ConstantPool.classref(in.op2);
            if ((Classref.checkAndGetAccessFlags(ref) & 0x40) == 0)
                throw new VerifierError("Class.9", Classref.pretty(ref));
            MethodTypeAndFlags m = Classref.method(ref, in.op3, false);
            if (m == null)
                throw new VerifierError("Classref.5", in.op3, Classref.pretty(ref));
            if (in.op1 != m.mty.argumentsWordSize() + 1)
                throw new VerifierError("AbstrInterp.23", in.op1);
            popArgs(m.mty);
            popRef();
            pushResult(m.mty);
            return true;
        }
        // Classes with either bit of 0xC0 in their access flags are rejected; locals equal to the
        // new TypeInit are cleared, so an object left from an earlier pass through this pc can't
        // be taken for the new one.
        case 143: {
            int ref = Cap.ConstantPool.classref(in.op1);
            if ((Classref.checkAndGetAccessFlags(ref) & 0xC0) != 0)
                throw new VerifierError("AbstrInterp.24", Classref.pretty(ref));
            Type t = new TypeInit(ref, pc);
            for (int i = 0; i < locals.length; i++) if (t.equals(locals[i])) locals[i] = null;
            push(t);
            return true;
        }
        // arrayType maps code 13 to the int array, so that code also records int use.
        case 144: {
            pop(Type.Short);
            if (in.op1 == 13) ints();
            push(arrayType(in.op1, 0));
            return true;
        }
        case 145:
            pop(Type.Short);
            push(new TypeArray(new TypeClass(Cap.ConstantPool.classref(in.op1))).normalize());
            return true;
        // Takes any array and yields a short.
        case 146: popArray(Type.Null); push(Type.Short); return true;
        // Nothing falls through; handlers are reached through execute's handler loop.
        case 147: expect(popRef(), new TypeClass(Classref.refForName("java/lang/Throwable"))); return false;
        // opc 149 yields a short; 148 yields the type given by op1 and op2.
        case 148: case 149: {
            popRef();
            push(opc == 149 ? Type.Short : arrayType(in.op1, in.op2));
            return true;
        }
        default:
            throw new VerifierError("Instr.1", opc, pc);
        }
    }

    /** Type for a newarray, checkcast or instanceof type code. */
    private Type arrayType(int atype, int index) {
        // Codes 10 to 13 give the primitive arrays, 0 a class and 14 an array of that class, both
        // read from pool entry index.
        switch (atype) {
        case 0: return new TypeClass(Cap.ConstantPool.classref(index)).normalize();
        case 10: return Type.BooleanArray.normalize();
        case 11: return Type.ByteArray;
        case 12: return Type.ShortArray;
        case 13: return Type.IntArray;
        case 14: return new TypeArray(new TypeClass(Cap.ConstantPool.classref(index))).normalize();
        default: throw new VerifierError("AbstrInterp.25", atype);
        }
    }

    /** dup_x: copies the top m words n words down (n = 0: on top). */
    private void dupX(int m, int n) {
        // n must be 0 or between m and m + 4; n = 0 duplicates on top, handled as n = m. With m=1,
        // n=2, [a b c] becomes [a c b c].
        if (m < 1 || m > 4 || (n != 0 && (n < m || n > m + 4)))
            throw new VerifierError("AbstrInterp.19", m << 4 | n);
        if (n == 0) n = m;
        cut(sp - m);
        cut(sp - n);
        if (sp + m > maxStack)
            throw new VerifierError("AbstrInterp.11", maxStack);
        Type[] top = new Type[m];
        System.arraycopy(stack, sp - m, top, 0, m);
        System.arraycopy(stack, sp - n, stack, sp - n + m, n);
        System.arraycopy(top, 0, stack, sp - n, m);
        sp += m;
    }

    /**
     * Pops the arguments, then the object, and pushes the result.
     */
    private void invokespecial(int index) {
        MethodTypeAndFlags m = method(index, 6, 4);
        int tag = Cap.ConstantPool.tag(index);
        if ((m.flags & 0x08) != 0)
            throw new VerifierError("AbstrInterp.22");
        popArgs(m.mty);
        Type obj = pop();
        int cls = Cap.ConstantPool.classOf[index];
        // When the entry has tag 6 and flag 0x80, the object must be uninitialized: an
        // uninitialized this may call its own class's or its superclass's constructor, any other
        // object its own class's; afterwards every copy becomes initialized.
        if (tag == 6 && (m.flags & 0x80) != 0) {
            if (!(obj instanceof TypeInit))
                throw new VerifierError("AbstrInterp.26", obj);
            TypeInit ti = (TypeInit) obj;
            if (ti.pcNew == -1 ? cls != thisClass && cls != Classref.superclass(thisClass) : cls != ti.classref)
                throw new VerifierError("AbstrInterp.13", obj, Classref.pretty(cls));
            replace(ti, new TypeClass(ti.classref));
        } else {
            // Otherwise the receiver must be of this class for a tag-4 entry, or else of the
            // entry's class.
            expect(obj, new TypeClass(tag == 4 ? thisClass : cls));
        }
        pushResult(m.mty);
    }
}

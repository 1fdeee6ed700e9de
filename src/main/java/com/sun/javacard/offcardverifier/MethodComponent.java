package com.sun.javacard.offcardverifier;

import java.util.BitSet;

/**
 * Method component: u1 handler_count, exception_handler_info[] (u2 start_offset, u2 stop_bit and
 * active_length, u2 handler_offset, u2 catch_type_index), then method_info[]: a header (u1
 * flags|max_stack, u1 nargs|max_locals; extended with ACC_EXTENDED 0x8: u1 flags, u1 max_stack,
 * u1 nargs, u1 max_locals) and the bytecodes. ACC_ABSTRACT 0x4 marks a header without code.
 */
class MethodComponent extends Safeptr {

    /** Offsets of one-byte and two-byte constant pool indices in the bytecodes. */
    BitSet byteIndexLocs = new BitSet();
    BitSet byte2IndexLocs = new BitSet();
    private boolean[] used;

    MethodComponent(byte[] data) { super(data, "Method"); }

    int handlerCount()        { return u1(0); }
    int handlerStart(int i)   { return u2(1 + 8 * i); }
    int handlerLength(int i)  { return u2(3 + 8 * i) & 0x7FFF; }
    int handlerTarget(int i)  { return u2(5 + 8 * i); }
    int handlerCatch(int i)   { return u2(7 + 8 * i); }

    void verify() {
        used = new boolean[size()];
        mark(0, 1 + 8 * handlerCount());
        for (int i = 0; i < handlerCount(); i++) {
            int c = handlerCatch(i);
            if (c != 0 && !Classref.isSubclass(Cap.ConstantPool.classref(c),
                                               Classref.refForName("java/lang/Throwable")))
                throw new VerifierError("Method.1", i);
        }
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next())
            for (int i = 0; i < cd.methodCount(); i++)
                verifyMethod(cd, cd.method(i));
        for (int i = 0; i < used.length; i++) {
            if (used[i]) continue;
            if (!isAbstractHeader(i) || i + 1 >= used.length || used[i + 1])
                throw new VerifierError("Method.2", i);
            i++;
        }
    }

    /**
     * An abstract method header (ACC_ABSTRACT only) at that offset. A method table may point at one
     * whose descriptor gives method_offset 0.
     */
    boolean isAbstractHeader(int offset) {
        return offset > 0 && offset < size() && u1(offset) >> 4 == 4;
    }

    private void mark(int from, int to) {
        if (to > used.length)
            throw new VerifierError("Method.3", from);
        for (int i = from; i < to; i++) {
            if (used[i])
                throw new VerifierError("Method.4", from);
            used[i] = true;
        }
    }

    private void verifyMethod(ClassDescriptor cd, MethodDescriptor md) {
        int off = md.methodOffset();
        boolean noCode = cd.isInterface() || md.isAbstract();
        if (noCode && (md.bytecodeCount() != 0 || md.handlerCount() != 0))
            throw new VerifierError("Method.5", off);
        if (noCode && off == 0)
            return;
        if (off == 0)
            throw new VerifierError("Method.3", off);
        int flags = u1(off) >> 4;
        boolean ext = (flags & 8) != 0;
        int maxStack = ext ? u1(off + 1) : u1(off) & 0xF;
        int nargs = ext ? u1(off + 2) : u1(off + 1) >> 4;
        int maxLocals = ext ? u1(off + 3) : u1(off + 1) & 0xF;
        int code = off + (ext ? 4 : 2);
        if (((flags & 4) != 0) != noCode)
            throw new VerifierError("Method.6", off);
        mark(off, code + md.bytecodeCount());
        if (noCode)
            return;
        TypeMethod mty = md.type();
        if (nargs != mty.argumentsWordSize() + (md.isStatic() ? 0 : 1))
            throw new VerifierError("Method.7", off, nargs);
        if (md.bytecodeCount() == 0)
            throw new VerifierError("Method.8", off);
        int end = code + md.bytecodeCount();
        for (int h = md.handlerIndex(); h < md.handlerIndex() + md.handlerCount(); h++)
            if (handlerStart(h) < code || handlerStart(h) + handlerLength(h) > end
                || handlerTarget(h) < code || handlerTarget(h) >= end)
                throw new VerifierError("Method.9", h, off);
        new AbstrInterp(cd, md, mty, code, maxStack, nargs + maxLocals).run();
    }
}

/*
 * Verifies the descriptor component. It first scans the type descriptor area to record where each
 * descriptor starts, then requires every type reference, from the constant pool type table, field
 * types and method types, to hit one of those starts. For each class it checks flag masks, unique
 * tokens among classes with flag 0x01, that the class is internal, static field offsets against
 * the Directory image size, and method offsets and handler slices against the Method component.
 */
package com.sun.javacard.offcardverifier;

import java.util.BitSet;

/**
 * Descriptor component: u1 class_count, class_descriptor_info[] (see ClassDescriptor), then
 * type_descriptor_info (u2 constant_pool_count, u2 constant_pool_types[], type_descriptor[]).
 */
public class DescriptorComponent extends Safeptr {

    DescriptorComponent(byte[] data) { super(data, "Descriptor"); }

    public int classCount() { return u1(0); }

    /** A fresh cursor on the first class descriptor. */
    public ClassDescriptor firstClassDescriptor() { return new ClassDescriptor(this, 1); }

    TypeDescriptor typeDescriptor() {
        ClassDescriptor cd = firstClassDescriptor();
        // The type descriptor area begins right after the last class descriptor, so every class
        // descriptor is skipped first.
        for (int c = 0; c < classCount(); c++) cd.next();
        return new TypeDescriptor(cd);
    }

    void verify() {
        TypeDescriptor td = Cap.TypeDescr;
        BitSet starts = new BitSet();
        Safeptr p = td.offset(td.firstTypeByte());
        while (!p.atComponentEnd()) {
            if (p.u1(0) == 0)
                throw new VerifierError("Descriptor.1", p.ofs - td.ofs);
            starts.set(p.ofs - td.ofs);
            // Each type descriptor is a u1 nibble count followed by nibbles packed two per byte: a
            // count of 3 takes 1 + 4/2 = 3 bytes.
            p.advance(1 + (p.u1(0) + 1) / 2);
        }
        for (int i = 0; i < td.constantPoolCount(); i++)
            if (td.constantPoolType(i) != 0xFFFF)
                checkType(starts, td.constantPoolType(i));
        BitSet tokens = new BitSet();
        ClassDescriptor cd = firstClassDescriptor();
        for (int c = 0; c < classCount(); c++, cd.next()) {
            if ((cd.flags() & ~0xD1) != 0)
                throw new VerifierError("Descriptor.3", cd.flags(), cd.thisClass());
            if ((cd.flags() & 1) != 0) {
                if (tokens.get(cd.token()))
                    throw new VerifierError("Descriptor.4", cd.token());
                tokens.set(cd.token());
            }
            if (Classref.isExternal(cd.thisClass()))
                throw new VerifierError("Classref.2", cd.thisClass());
            for (int i = 0; i < cd.fieldCount(); i++) {
                FieldDescriptor fd = cd.field(i);
                if ((fd.flags() & ~0x1F) != 0)
                    throw new VerifierError("Descriptor.5", fd.flags(), fd.ofs);
                if (fd.isStatic() && !fd.isConstant()
                    && (fd.u1(2) != 0 || fd.staticRef() >= Cap.Directory.imageSize()))
                    throw new VerifierError("Descriptor.6", fd.staticRef());
                // A clear high bit means an offset into the type descriptor area; otherwise only
                // primitive codes 0x8002 to 0x8005 pass, and 0x8005 records int use for
                // checkIntFlag.
                if ((fd.type() & 0x8000) == 0)
                    checkType(starts, fd.type());
                else if (fd.type() < 0x8002 || fd.type() > 0x8005)
                    throw new VerifierError("Type.3", fd.type());
                if (fd.type() == 0x8005)
                    Cap.Header.useInts();
            }
            for (int i = 0; i < cd.methodCount(); i++) {
                MethodDescriptor md = cd.method(i);
                if ((md.flags() & ~0xDF) != 0)
                    throw new VerifierError("Descriptor.5", md.flags(), md.ofs);
                if (md.methodOffset() >= Cap.Method.size())
                    throw new VerifierError("Descriptor.7", md.methodOffset());
                checkType(starts, md.typeOffset());
                // The handler slice must fit the Method handler table: index 3 with count 2 needs
                // at least 5 handlers.
                if (md.handlerIndex() + md.handlerCount() > Cap.Method.handlerCount())
                    throw new VerifierError("Descriptor.8", md.handlerIndex(), md.handlerCount());
            }
        }
    }

    private void checkType(BitSet starts, int offset) {
        if (!starts.get(offset))
            throw new VerifierError("Descriptor.2", offset);
    }
}

/*
 * Views the Class component and checks it against the Descriptor component: first the optional
 * signature pool, then each interface_info and class_info entry in turn, walked with a ClassInfo
 * cursor whose next() uses the entry's computed length. Class references inside the package are
 * offsets of these entries, so isEntry builds a lazily cached set of entry offsets that Classref
 * and verify use to check references. verify() needs Cap.capMinorVersion, Cap.Descriptor and
 * Classref to be ready, and ends by requiring every class descriptor to name an entry.
 */
package com.sun.javacard.offcardverifier;

import java.util.Hashtable;

/**
 * Class component: in 2.2 u2 signature_pool_length and the signature pool, then interface_info[]
 * and class_info[] (see ClassInfo). Internal class references are offsets of these entries.
 */
public class ClassComponent extends Safeptr {

    private Hashtable entries;

    ClassComponent(byte[] data) { super(data, "Class"); }

    /**
     * From 2.2 on, the u2 pool length and its own 2 bytes are skipped; e.g. a pool length of 6
     * puts the first entry at offset 8.
     */
    int start() { return Cap.capMinorVersion >= 2 ? 2 + u2(0) : 0; }

    public ClassInfo infoOfs(int classref) { return new ClassInfo(this, classref); }

    /** True iff an interface_info or class_info starts at that offset. */
    boolean isEntry(int ref) {
        // The cache is filled on first use and never refreshed, so it reflects the bytes this
        // object was built with.
        if (entries == null) {
            entries = new Hashtable();
            ClassInfo ci = new ClassInfo(this, start());
            while (!ci.atComponentEnd()) {
                entries.put(new Integer(ci.ofs), ci);
                ci.next();
            }
        }
        return entries.containsKey(new Integer(ref));
    }

    void verify() {
        if (Cap.capMinorVersion >= 2) {
            Safeptr p = offset(2);
            while (p.ofs < start()) {
                TypeMethod.parseCap(p);
                // Each signature is a u1 nibble count followed by the nibbles packed two per byte,
                // rounded up; e.g. 3 nibbles take 1 + 2 = 3 bytes.
                p.advance(1 + (p.u1(0) + 1) / 2);
            }
            // A signature that runs past the pool end leaves p beyond start(), and that is caught
            // here.
            if (p.ofs != start())
                throw new VerifierError("Class.1", p.ofs);
        }
        ClassInfo ci = new ClassInfo(this, start());
        for (; !ci.atComponentEnd(); ci.next()) {
            ClassDescriptor cd = ClassDescriptor.find(ci.ofs);
            String name = Classref.pretty(ci.ofs);
            if (cd == null)
                throw new VerifierError("Class.2", name);
            if (cd.isInterface() != ci.isInterface())
                throw new VerifierError("Class.3", name);
            if (ci.isInterface()) {
                for (int i = 0; i < ci.interfaceCount(); i++)
                    checkInterface(ci.superInterface(i));
                continue;
            }
            int sup = ci.superclass();
            if (sup == Classref.NONE) {
                // Only the class that Classref.initialize took as Object may lack a superclass.
                if (ci.ofs != Classref.Object)
                    throw new VerifierError("Class.4", name);
            } else {
                int flags = Classref.checkAndGetAccessFlags(sup);
                // In Classref's descriptor-style flags, 0x40 is interface and 0x10 is final.
                if ((flags & 0x40) != 0)
                    throw new VerifierError("Class.5", name, Classref.pretty(sup));
                if ((flags & 0x10) != 0)
                    throw new VerifierError("Class.6", name, Classref.pretty(sup));
                // If the superclass already descends from this class, the hierarchy has a cycle.
                if (Classref.isSubclass(sup, ci.ofs))
                    throw new VerifierError("Class.7", name);
            }
            for (int i = 0; i < ci.publicCount() + ci.packageCount(); i++) {
                int m = i < ci.publicCount() ? ci.publicMethod(i) : ci.packageMethod(i - ci.publicCount());
                MethodDescriptor md = MethodDescriptor.findByOffset(m);
                // Table slots holding NONE are allowed; any other slot must be a non-static,
                // non-constructor method unless its offset points at an abstract method header.
                if (m != Classref.NONE && (md == null || md.isStatic() || md.isInit())
                    && !Cap.Method.isAbstractHeader(m))
                    throw new VerifierError("Class.8", name, m);
            }
            for (int i = 0; i < cd.methodCount(); i++) {
                MethodDescriptor md = cd.method(i);
                // Methods with any flag bit in 0xCA are skipped; each remaining method must sit in
                // the public or package table at its token's slot.
                if ((md.flags() & 0xCA) != 0) continue;
                boolean pkg = (md.token() & 0x80) != 0;
                // Token bit 0x80 picks the package table, and the low 7 bits minus that table's
                // base give the slot; e.g. token 0x85 with package base 3 is slot 2 of the package
                // table.
                int j = (md.token() & 0x7F) - (pkg ? ci.packageBase() : ci.publicBase());
                if (j < 0 || j >= (pkg ? ci.packageCount() : ci.publicCount())
                    || (pkg ? ci.packageMethod(j) : ci.publicMethod(j)) != md.methodOffset())
                    throw new VerifierError("Class.10", name, md.token());
            }
            ImplementedInterface ii = ci.firstImplementedInterface();
            for (int i = 0; i < ci.interfaceCount(); i++, ii.next()) {
                checkInterface(ii.interfaceRef());
                // Skipped when the descriptor has flag 0x80 (abstract in Classref's mapping);
                // otherwise each interface method j must match the type of the virtual method at
                // the class's index for it.
                for (int j = 0; j < ii.count() && (cd.flags() & 0x80) == 0; j++) {
                    MethodTypeAndFlags m = Classref.method(ii.interfaceRef(), j, false);
                    if (m == null || !m.mty.equals(Classref.virtualMethod(ci.ofs, ii.indexMethod(j)).mty))
                        throw new VerifierError("Class.11", name, Classref.pretty(ii.interfaceRef()), j);
                }
            }
        }
        // Checks the reverse direction: every descriptor's class must start an entry here.
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next())
            if (!isEntry(cd.thisClass()))
                throw new VerifierError("Classref.2", cd.thisClass());
    }

    private void checkInterface(int ref) {
        if ((Classref.checkAndGetAccessFlags(ref) & 0x40) == 0)
            throw new VerifierError("Class.9", Classref.pretty(ref));
    }
}

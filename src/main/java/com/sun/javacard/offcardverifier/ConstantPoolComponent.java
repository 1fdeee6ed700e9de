/*
 * Checks the constant pool and resolves each entry once, storing the result in resolved for later
 * lookups through entry() and classref(). verify() must run before entry(), and it needs the
 * Descriptor's type descriptors, the Class component and an initialized Classref. Each entry is
 * resolved through Classref according to its tag; for field and method entries the resolved type
 * is then compared with the type that the type descriptor table lists for the same index. Any
 * failure inside an entry is rethrown as ConstantPool.3 naming the index.
 */
package com.sun.javacard.offcardverifier;

/**
 * ConstantPool component: u2 count, 4-byte entries {u1 tag, u1 info[3]}: 1 Classref, 2
 * InstanceFieldref, 3 VirtualMethodref, 4 SuperMethodref, 5 StaticFieldref, 6 StaticMethodref.
 * verify() resolves each entry to a class reference, a FieldTypeAndFlags or a MethodTypeAndFlags.
 */
class ConstantPoolComponent extends Safeptr {

    /**
     * Names indexed by tag, used in error messages.
     */
    static final String[] TAGS = { null, "Classref", "InstanceFieldref", "VirtualMethodref",
        "SuperMethodref", "StaticFieldref", "StaticMethodref" };

    /**
     * Holds, per index, an Integer class reference, a FieldTypeAndFlags or a MethodTypeAndFlags.
     */
    Object[] resolved;
    /** Class of each field or method entry, NONE for internal static ones. */
    int[] classOf;

    ConstantPoolComponent(byte[] data) { super(data, "ConstantPool"); }

    int count()      { return u2(0); }
    int tag(int i)   { return u1(2 + 4 * i); }

    void verify() {
        // The size must be exactly the u2 count plus 4 bytes per entry; e.g. 3 entries need 14
        // bytes.
        if (size() != 2 + 4 * count())
            throw new VerifierError("ConstantPool.1", size(), count());
        if (count() != Cap.TypeDescr.constantPoolCount())
            throw new VerifierError("ConstantPool.2", count(), Cap.TypeDescr.constantPoolCount());
        resolved = new Object[count()];
        classOf = new int[count()];
        for (int i = 0; i < count(); i++) {
            try {
                resolve(i, offset(2 + 4 * i));
            } catch (VerifierError e) {
                throw new VerifierError("ConstantPool.3", i, e.getMessage());
            }
        }
    }

    private void resolve(int i, Safeptr e) {
        // The type descriptor offset listed for this index, 0xFFFF when there is none.
        int type = Cap.TypeDescr.constantPoolType(i);
        int ref = e.u2(1);
        classOf[i] = ref;
        switch (e.u1(0)) {
        case 1:
            // A Classref entry holds its reference in info[0..1] and must pad info[2] with zero.
            if (e.u1(3) != 0)
                throw new VerifierError("ConstantPool.4", e.u1(3));
            Classref.check(ref);
            resolved[i] = new Integer(ref);
            return;
        case 2:
            checkClass(ref);
            resolved[i] = Classref.field(ref, e.u1(3), false);
            break;
        case 3:
        case 4:
            checkClass(ref);
            // A SuperMethodref is looked up from the superclass of the named class, so the token
            // resolves as a super call would.
            resolved[i] = Classref.virtualMethod(e.u1(0) == 4 ? Classref.superclass(ref) : ref, e.u1(3));
            break;
        case 5:
        case 6:
            // The high bit of info[0] marks an external reference; internal entries must carry 0
            // there and their offset in info[1..2].
            if ((e.u1(1) & 0x80) != 0) {
                classOf[i] = ref;
                Classref.check(ref);
                if (e.u1(0) == 5) {
                    resolved[i] = Classref.field(ref, e.u1(3), true);
                } else {
                    MethodTypeAndFlags m = Classref.method(ref, e.u1(3), true);
                    if (m == null)
                        throw new VerifierError("Classref.5", e.u1(3), Classref.pretty(ref));
                    resolved[i] = m;
                }
            } else {
                if (e.u1(1) != 0)
                    throw new VerifierError("ConstantPool.4", e.u1(1));
                resolved[i] = internalStatic(e.u1(0) == 5, e.u2(2), i);
            }
            break;
        default:
            throw new VerifierError("ConstantPool.5", e.u1(0));
        }
        // Classref entries have already returned, so only field and method entries reach this
        // point, and each of them needs a listed type.
        if (type == 0xFFFF)
            throw new VerifierError("ConstantPool.6");
        Object t = resolved[i] instanceof FieldTypeAndFlags
            ? Type.parseCap(Cap.TypeDescr.at(type))
            : TypeMethod.parseCap(Cap.TypeDescr.at(type));
        Object r = resolved[i] instanceof FieldTypeAndFlags
            ? ((FieldTypeAndFlags) resolved[i]).fty
            : ((MethodTypeAndFlags) resolved[i]).mty;
        // The type listed in the table must equal the one resolved from the class or export file.
        if (!t.equals(r))
            throw new VerifierError("ConstantPool.7", t, r);
    }

    /** Instance field and virtual method references name a class, not an interface. */
    private void checkClass(int ref) {
        if ((Classref.checkAndGetAccessFlags(ref) & 0x40) != 0)
            throw new VerifierError("ConstantPool.8", Classref.pretty(ref));
    }

    /** A static field by its offset in the static field image, or a static method by its offset. */
    private Object internalStatic(boolean isField, int offset, int i) {
        // Scans every class and updates classOf as it goes, so on a match it holds the class that
        // contains the member.
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next()) {
            classOf[i] = cd.thisClass();
            if (isField) {
                for (int j = 0; j < cd.fieldCount(); j++) {
                    FieldDescriptor fd = cd.field(j);
                    if (fd.isStatic() && fd.staticRef() == offset)
                        return new FieldTypeAndFlags(fd.type(), fd.flags());
                }
            } else {
                for (int j = 0; j < cd.methodCount(); j++) {
                    MethodDescriptor md = cd.method(j);
                    if (md.methodOffset() == offset)
                        return new MethodTypeAndFlags(Cap.TypeDescr.at(md.typeOffset()), md.flags(), offset);
                }
            }
        }
        throw new VerifierError(isField ? "ConstantPool.9" : "ConstantPool.10", offset);
    }

    /** The entry at index, which must have the given tag (or tag2). */
    Object entry(int index, int tag, int tag2) {
        // The index and tag are checked on every lookup; tag2 lets a caller accept either of two
        // entry kinds.
        if (index >= count())
            throw new VerifierError("ConstantPool.11", index, count());
        if (tag(index) != tag && tag(index) != tag2)
            throw new VerifierError("ConstantPool.12", index, TAGS[tag]);
        return resolved[index];
    }

    /**
     * Passing tag 1 twice accepts only Classref entries, which verify() stored as Integer.
     */
    int classref(int index) { return ((Integer) entry(index, 1, 1)).intValue(); }
}

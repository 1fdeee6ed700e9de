/*
 * Resolves class references from the CAP file to descriptors, export-file classes or synthetic
 * names, and answers hierarchy questions about them: superclass, subclass, least upper bound and
 * member lookup by token. Each reference is tested in turn as synthetic, then as external through
 * the imported export files, then as internal through the Class and Descriptor components.
 * initialize() must run after Cap.readComponents and before the other methods, because it clears
 * the synthetic names and picks the reference that stands for Object. Walks up the hierarchy stop
 * after 256 steps, which bounds cyclic or very deep hierarchies.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.Vector;

/**
 * Class references. A reference with bit 0x8000 set is external (0x80|package token, class token);
 * otherwise it is an offset in the Class component. Classes named in export files whose package is
 * not imported get synthetic references from SYNTHETIC on, beyond the 16 bits of CAP references.
 */
public class Classref {

    static final int NONE = 0xFFFF;
    static final int SYNTHETIC = 0x10000;

    /**
     * The root of all hierarchy walks: an internal class with no superclass if the package has
     * one, otherwise the reference resolved for java/lang/Object.
     */
    static int Object;
    /**
     * Names of synthetic references; reference SYNTHETIC + i names element i.
     */
    static Vector synthetic = new Vector();

    static void initialize() {
        synthetic.clear();
        Object = NONE;
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next())
            if (!cd.isInterface() && Cap.Class.isEntry(cd.thisClass())
                && Cap.Class.infoOfs(cd.thisClass()).superclass() == NONE)
                Object = cd.thisClass();
        if (Object == NONE)
            Object = refForName("java/lang/Object");
    }

    /**
     * Synthetic references are at least 0x10000, so bit 0x8000 alone does not make them external;
     * e.g. 0x8102 is import 1, class token 2.
     */
    public static boolean isExternal(int ref) { return (ref & 0x8000) != 0 && !isSynthetic(ref); }

    static boolean isSynthetic(int ref) { return ref >= SYNTHETIC; }

    static void check(int ref) {
        if (isSynthetic(ref)) return;
        if (isExternal(ref)) {
            // Bits 8 to 14 give the import index and the low byte the class token.
            ExportFile ef = Cap.Import.exportFile((ref >> 8) & 0x7F);
            if (ef.findClassByToken((short) (ref & 0xFF)) == null)
                throw new VerifierError("Classref.1", ref & 0xFF, ef.thisName());
        } else if (!Cap.Class.isEntry(ref)) {
            throw new VerifierError("Classref.2", ref);
        }
    }

    /** The export file entry of an external class, or of a public class of this package. */
    public static EfClass checkExportedAndReturnExportClass(int ref) {
        if (isSynthetic(ref)) return null;
        if (isExternal(ref)) {
            int pkg = (ref >> 8) & 0x7F;
            if (Cap.Import == null || Cap.Import.packages == null || pkg >= Cap.Import.packages.length)
                return null;
            return Cap.Import.packages[pkg].findClassByToken((short) (ref & 0xFF));
        }
        // An internal class has an export entry only if this package's own export file is found
        // and its descriptor is public (flag 1).
        ExportFile own = ImportComponent.findExportByAidAndVersion(Cap.Header.thisPackage());
        ClassDescriptor cd = ClassDescriptor.find(ref);
        if (own == null || cd == null || (cd.flags() & 1) == 0) return null;
        return own.findClassByToken((short) cd.token());
    }

    /** Descriptor-style flags: public 0x01, final 0x10, interface 0x40, abstract 0x80. */
    static int checkAndGetAccessFlags(int ref) {
        check(ref);
        if (isSynthetic(ref)) return 0;
        if (isExternal(ref)) {
            int f = checkExportedAndReturnExportClass(ref).accessFlag;
            // Export-file flags are mapped to descriptor style: bits 0x11 are kept, 0x200 becomes
            // interface 0x40 and 0x400 becomes abstract 0x80; e.g. 0x0411 maps to 0x91.
            return (f & 0x11) | ((f & 0x200) != 0 ? 0x40 : 0) | ((f & 0x400) != 0 ? 0x80 : 0);
        }
        ClassDescriptor cd = ClassDescriptor.find(ref);
        if (cd != null) return cd.flags();
        // An entry that check() accepted but that has no descriptor reports only whether it is an
        // interface.
        return Cap.Class.infoOfs(ref).isInterface() ? 0x40 : 0;
    }

    /** The superclass, NONE for Object; interfaces have Object. */
    static int superclass(int ref) {
        if (ref == Object) return NONE;
        if (isSynthetic(ref)) return Object;
        if (isExternal(ref)) {
            EfClass ec = checkExportedAndReturnExportClass(ref);
            // An external class whose export entry names no superclass is placed directly under
            // Object.
            if (ec == null || ec.superNames().length == 0) return Object;
            return refForName(ec.superName(0));
        }
        ClassInfo ci = Cap.Class.infoOfs(ref);
        return ci.isInterface() ? Object : ci.superclass();
    }

    static boolean isSubclass(int sub, int sup) {
        // Every class is a subclass of Object; otherwise sub's chain is followed until NONE, for
        // at most 256 steps.
        if (sup == Object) return true;
        for (int i = 0; sub != NONE && i < 256; i++, sub = superclass(sub))
            if (sub == sup) return true;
        return false;
    }

    static int lub(int a, int b) {
        // Walks a's superclasses and returns the first one that b descends from, falling back to
        // Object; e.g. two classes with a common parent P meet at P before Object.
        for (int i = 0; a != NONE && i < 256; i++, a = superclass(a))
            if (isSubclass(b, a)) return a;
        return Object;
    }

    static String pretty(int ref) {
        if (isSynthetic(ref)) return (String) synthetic.elementAt(ref - SYNTHETIC);
        EfClass ec = checkExportedAndReturnExportClass(ref);
        if (ec != null) return ec.thisName();
        // References with no export entry are shown by their hex value through the Classref.3
        // message.
        return Messages.format("Classref.3", Integer.toHexString(ref));
    }

    /** Reference for a class named in an export file, e.g. java/lang/Object. */
    static int refForName(String name) {
        int slash = name.lastIndexOf('/');
        String pkg = slash < 0 ? "" : name.substring(0, slash);
        // A name in this package becomes an internal offset only if the own export file gives it a
        // token that matches a public class descriptor.
        if (pkg.equals(new String(Cap.packageDirectory))) {
            ExportFile own = ImportComponent.findExportByAidAndVersion(Cap.Header.thisPackage());
            int token = own == null ? -1 : tokenOf(own, name);
            ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
            for (int c = 0; token >= 0 && c < Cap.Descriptor.classCount(); c++, cd.next())
                if ((cd.flags() & 1) != 0 && cd.token() == token) return cd.thisClass();
        }
        for (int i = 0; Cap.Import.packages != null && i < Cap.Import.packages.length; i++) {
            if (Cap.Import.packages[i].thisName().equals(pkg)) {
                int token = tokenOf(Cap.Import.exportFile(i), name);
                // External references pack 0x8000, the import index shifted left by 8 and the
                // class token; e.g. import 2 with token 5 gives 0x8205.
                if (token >= 0) return 0x8000 | i << 8 | token;
            }
        }
        // A name that no import resolves reuses its existing synthetic slot, so the same name
        // yields the same reference until initialize clears the list.
        int i = synthetic.indexOf(name);
        if (i < 0) {
            i = synthetic.size();
            synthetic.add(name);
        }
        return SYNTHETIC + i;
    }

    private static int tokenOf(ExportFile ef, String name) {
        EfClass ec = ef.findClassByName(name);
        return ec == null ? -1 : ec.token;
    }

    /** The descriptor of an internal class, which must exist. */
    private static ClassDescriptor descriptor(int ref) {
        ClassDescriptor cd = ClassDescriptor.find(ref);
        if (cd == null) throw new VerifierError("Classref.4", pretty(ref));
        return cd;
    }

    /** Virtual method with that token, looked up in the class and its superclasses. */
    static MethodTypeAndFlags virtualMethod(int ref, int token) {
        // Starts at the class itself and climbs through its superclasses; if no class has the
        // token, Classref.5 is thrown instead of returning null.
        for (int c = ref, i = 0; c != NONE && i < 256; c = superclass(c), i++) {
            MethodTypeAndFlags m = method(c, token, false);
            if (m != null) return m;
        }
        throw new VerifierError("Classref.5", token, pretty(ref));
    }

    /** Method of this class with that token: static or constructor, or virtual; null if none. */
    static MethodTypeAndFlags method(int ref, int token, boolean isStaticOrInit) {
        check(ref);
        if (isSynthetic(ref)) return null;
        if (isExternal(ref)) {
            EfMethod m = checkExportedAndReturnExportClass(ref).getMethodForTokenAndFlag(token, isStaticOrInit);
            return m == null ? null : new MethodTypeAndFlags(m);
        }
        ClassDescriptor cd = descriptor(ref);
        for (int i = 0; i < cd.methodCount(); i++) {
            MethodDescriptor md = cd.method(i);
            // Descriptor flags 0x88 mark static or constructor methods, and this must agree with
            // isStaticOrInit.
            if (md.token() == token && ((md.flags() & 0x88) != 0) == isStaticOrInit)
                return new MethodTypeAndFlags(Cap.TypeDescr.at(md.typeOffset()), md.flags(), md.methodOffset());
        }
        return null;
    }

    /** Field of this class or a superclass with that token. */
    static FieldTypeAndFlags field(int ref, int token, boolean isStatic) {
        for (int c = ref, n = 0; c != NONE && n < 256; c = superclass(c), n++) {
            check(c);
            // Synthetic classes have no known fields, so the search moves on to their superclass,
            // Object.
            if (isSynthetic(c)) continue;
            if (isExternal(c)) {
                EfField f = checkExportedAndReturnExportClass(c).getFieldForTokenAndFlag(token, isStatic);
                if (f != null) return new FieldTypeAndFlags(f);
            } else {
                ClassDescriptor cd = descriptor(c);
                for (int i = 0; i < cd.fieldCount(); i++) {
                    FieldDescriptor fd = cd.field(i);
                    if (fd.token() == token && fd.isStatic() == isStatic)
                        return new FieldTypeAndFlags(fd.type(), fd.flags());
                }
            }
            // Static fields are looked up only in the named class, never in its superclasses.
            if (isStatic) break;
        }
        throw new VerifierError("Classref.6", token, pretty(ref));
    }
}

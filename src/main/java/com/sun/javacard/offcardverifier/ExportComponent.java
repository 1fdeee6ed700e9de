/*
 * Checks the export component against the class descriptors and, when one is found, the package's
 * own export file. findExportFile must run before verify, because verify consults ef for the token
 * checks. Entry t must point at an internal class whose descriptor has token t and flag 0x01. Its
 * static field offset j must match a static field with token j and flag bit 0x01 or 0x04 set, and
 * its static method offset j must match a static or init method of that same class with token j.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.ExportFile;

/**
 * Export component: u1 class_count, class_export_info[] (see ExportedClass), indexed by class
 * token; the static field and method offsets are indexed by their tokens.
 */
class ExportComponent extends Safeptr {

    ExportFile ef;

    ExportComponent(byte[] data) { super(data, "Export"); }

    /** The package's own export file, if one was given. */
    void findExportFile() {
        ef = ImportComponent.findExportByAidAndVersion(Cap.Header.thisPackage());
        if (ef == null)
            VerifierError.warning("Export.1", AID.prettyForHex(Cap.Header.thisPackage()));
    }

    void verify() {
        int count = u1(0);
        ExportedClass ec = new ExportedClass(offset(1));
        for (int t = 0; t < count; t++, ec.next()) {
            ClassDescriptor cd = ClassDescriptor.find(ec.classOffset());
            if (cd == null || !Cap.Class.isEntry(ec.classOffset()))
                throw new VerifierError("Classref.2", ec.classOffset());
            if (cd.token() != t || (cd.flags() & 1) == 0)
                throw new VerifierError("Export.2", Classref.pretty(cd.thisClass()), t);
            for (int j = 0; j < ec.staticFieldCount(); j++) {
                FieldDescriptor fd = null;
                for (int i = 0; i < cd.fieldCount() && fd == null; i++)
                    if (cd.field(i).isStatic() && cd.field(i).staticRef() == ec.staticFieldOffset(j))
                        fd = cd.field(i);
                if (fd == null || fd.token() != j || (fd.flags() & 5) == 0)
                    throw new VerifierError("Export.3", Classref.pretty(cd.thisClass()), j);
            }
            for (int j = 0; j < ec.staticMethodCount(); j++) {
                MethodDescriptor md = MethodDescriptor.findByOffset(ec.staticMethodOffset(j));
                if (md == null || md.token() != j || (md.flags() & 5) == 0 || !(md.isStatic() || md.isInit())
                    || ClassDescriptor.getClassDescForMethodLoc(md.methodOffset()).thisClass() != cd.thisClass())
                    throw new VerifierError("Export.4", Classref.pretty(cd.thisClass()), j);
            }
            if (ef != null && ef.findClassByToken((short) t) == null)
                throw new VerifierError("Export.5", t, ef.thisName());
        }
        if (!ec.atComponentEnd())
            throw new VerifierError("Export.6", size(), ec.ofs);
        // The export file must have no class at token count, one past the component's last token.
        if (ef != null && ef.findClassByToken((short) count) != null)
            throw new VerifierError("Export.5", count, ef.thisName());
    }
}

/*
 * Checks a StaticField component against the Directory and the class descriptors. One Safeptr
 * walks the array-init entries, whose count and total size must match the Directory. The value
 * counts must then add up to the image size and end the component. Last, each static field's
 * offset must fall in the reference or the non-reference part of the image.
 */
package com.sun.javacard.offcardverifier;

/**
 * StaticField component: u2 image_size, u2 reference_count, u2 array_init_count, array_init_info[]
 * (u1 type, u2 count, u1 values[count]), u2 default_value_count, u2 non_default_value_count, u1
 * non_default_values[]. The image holds the references first, then the other static fields.
 */
class StaticFieldComponent extends Safeptr {

    StaticFieldComponent(byte[] data) { super(data, "StaticField"); }

    void verify() {
        if (u2(0) != Cap.Directory.imageSize())
            throw new VerifierError("StaticField.1", u2(0), Cap.Directory.imageSize());
        int arrays = u2(4);
        if (arrays != Cap.Directory.arrayInitCount())
            throw new VerifierError("StaticField.2", arrays, Cap.Directory.arrayInitCount());
        // There may be no more initialized arrays than references.
        if (arrays > u2(2))
            throw new VerifierError("StaticField.3", arrays, u2(2));
        Safeptr p = offset(6);
        int total = 0;
        for (int i = 0; i < arrays; i++) {
            int type = p.u1(0);
            int count = p.u2(1);
            // count is in bytes, so type 4 needs a multiple of 2 and type 5 a multiple of 4; type
            // 4 with count 6 (three values) passes and count 5 fails, while other types use 1.
            int elt = type == 4 ? 2 : type == 5 ? 4 : 1;
            if (type < 2 || type > 5)
                throw new VerifierError("StaticField.4", type);
            if (type == 5)
                Cap.Header.useInts();
            if (count % elt != 0)
                throw new VerifierError("StaticField.5", count, type);
            total += count;
            p.advance(3 + count);
        }
        if (total != Cap.Directory.arrayInitSize())
            throw new VerifierError("StaticField.6", total, Cap.Directory.arrayInitSize());
        int defaults = p.u2(0);
        int others = p.u2(2);
        // Default values take no bytes here; only the non-default bytes follow the two counts.
        p.advance(4 + others);
        if (!p.atComponentEnd())
            throw new VerifierError("StaticField.7", size(), p.ofs);
        // Each reference takes 2 bytes: 3 references, 4 default bytes and 2 other bytes need an
        // image size of 12.
        if (2 * u2(2) + defaults + others != u2(0))
            throw new VerifierError("StaticField.8", u2(0));
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next()) {
            for (int i = 0; i < cd.fieldCount(); i++) {
                FieldDescriptor fd = cd.field(i);
                int ofs = fd.staticRef();
                // Instance and constant fields have no slot in the image.
                if (!fd.isStatic() || fd.isConstant()) continue;
                // A type with bit 0x8000 clear must sit at an even offset inside the references,
                // any other type at or past their end; with 3 references, offsets 0, 2 and 4 fit
                // the first kind and 6 onward the second.
                if ((fd.type() & 0x8000) == 0 ? ofs >= 2 * u2(2) || ofs % 2 != 0 : ofs < 2 * u2(2))
                    throw new VerifierError("StaticField.9", ofs);
            }
        }
    }
}

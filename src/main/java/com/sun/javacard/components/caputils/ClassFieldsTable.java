package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.exportfile.EfClass;

import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;
import org.apache.bcel.classfile.Field;

/**
 * The fields of a class file, one per field descriptor of the class. CAP field flags (public,
 * private, protected, static, final) have the class-file values.
 */
public class ClassFieldsTable {

    Field[] fields;

    public ClassFieldsTable(ClassConstantPool cp, ClassDescriptor classDescriptor, EfClass efClass) {
        fields = new Field[classDescriptor.fieldCount()];
        for (int i = 0; i < fields.length; i++) {
            FieldDescriptor fd = classDescriptor.field(i);
            String name = CAPUtil.getClassFieldName(fd, efClass);
            Type type = Type.getType(CAPUtil.getFieldDescrStr((short) fd.type()));
            fields[i] = new FieldGen(fd.flags() & 0x1F, type, name, cp.cpg).getField();
        }
    }
}

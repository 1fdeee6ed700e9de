/*
 * Collects the parts of a class file through setters, then write assembles them with BCEL into a
 * Java 1.1 class and dumps it. The constant pool, method table and field table must be set before
 * write. This class, superclass and interface entries are constant-pool indexes kept as unsigned
 * 16-bit values.
 */
package com.sun.javacard.components.caputils;

import java.io.OutputStream;
import java.util.Vector;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.JavaClass;

/**
 * A class file rebuilt from a class descriptor of a CAP file, written with BCEL.
 */
public class ClassFile {

    private String className;
    private ClassConstantPool constantPool;
    private int accessFlags;
    private int thisClass;
    private int superClass;
    private Vector<Integer> interfaces = new Vector<Integer>();
    private ClassMethodTable methodTable;
    private ClassFieldsTable fieldTable;

    public void setClassName(String className) {
        this.className = className;
    }

    public void setConstantPool(ClassConstantPool constantPool) {
        this.constantPool = constantPool;
    }

    /**
     * Takes the flags of the class descriptor: public 0x01, final 0x10, interface 0x40 and
     * abstract 0x80.
     */
    public void setAccessFlags(int flags) {
        // Keeps public 0x01 and final 0x10, which share the class-file bit values.
        accessFlags = flags & 0x11;
        if ((flags & 0x40) != 0) {
            // E.g. flags 0x41 give a public abstract interface; classes get ACC_SUPER instead.
            accessFlags |= Const.ACC_INTERFACE | Const.ACC_ABSTRACT;
        } else {
            accessFlags |= Const.ACC_SUPER;
            if ((flags & 0x80) != 0) {
                accessFlags |= Const.ACC_ABSTRACT;
            }
        }
    }

    public void setThisClass(short index) {
        // Masking turns a negative short back into an index up to 65535.
        thisClass = index & 0xFFFF;
    }

    public void setSuperClass(short index) {
        superClass = index & 0xFFFF;
    }

    public void setInterfaceCount(short count) {
        // Only reserves room; entries come from setInterfaceEntry in call order.
        interfaces.ensureCapacity(count);
    }

    public void setInterfaceEntry(short index) {
        interfaces.addElement(new Integer(index & 0xFFFF));
    }

    public void setMethodTable(ClassMethodTable methodTable) {
        this.methodTable = methodTable;
    }

    public void setFieldTable(ClassFieldsTable fieldTable) {
        this.fieldTable = fieldTable;
    }

    /** Writes the class file and closes the stream. */
    public void write(OutputStream os) throws Exception {
        int[] ifs = new int[interfaces.size()];
        for (int i = 0; i < ifs.length; i++) {
            ifs[i] = interfaces.elementAt(i).intValue();
        }
        // Last segment of the slash-form name: a/b/C gives C.class.
        String fileName = className.substring(className.lastIndexOf('/') + 1) + ".class";
        JavaClass jc = new JavaClass(thisClass, superClass, fileName, Const.MAJOR_1_1, Const.MINOR_1_1, accessFlags,
                constantPool.cpg.getFinalConstantPool(), ifs, fieldTable.fields, methodTable.methods,
                new Attribute[0]);
        try {
            jc.dump(os);
        } finally {
            // Closed even when dump fails.
            os.close();
        }
    }
}

package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.exportfile.EfClass;

import java.util.Vector;

import org.apache.bcel.generic.ConstantPoolGen;

/**
 * The constant pool of a class file rebuilt from a class descriptor: this class, its superclass
 * and its interfaces; the method and field tables add their names and descriptors.
 */
public class ClassConstantPool {

    ConstantPoolGen cpg = new ConstantPoolGen();
    private int thisClassIndex;
    private int superClassRefIndex;
    private Vector<Integer> interfaceRefs = new Vector<Integer>();

    public ClassConstantPool(ClassDescriptor classDescriptor, String thisName, EfClass efClass) {
        thisClassIndex = cpg.addClass(thisName);
        // Interfaces have Object as superclass; a class without one (Object itself) has index 0.
        if ((classDescriptor.flags() & 0x40) != 0) {
            superClassRefIndex = cpg.addClass("java/lang/Object");
        } else {
            int superClass = Cap.Class.infoOfs(classDescriptor.thisClass()).superclass();
            if (superClass != 0xFFFF) {
                superClassRefIndex = cpg.addClass(CAPUtil.getRefName(superClass));
            }
        }
        for (int i = 0; i < classDescriptor.interfaceCount(); i++) {
            interfaceRefs.addElement(new Integer(cpg.addClass(CAPUtil.getRefName(classDescriptor.interfaceRef(i)))));
        }
    }

    public int getThisClassIndex() {
        return thisClassIndex;
    }

    public int getSuperClassRefIndex() {
        return superClassRefIndex;
    }

    public Vector<Integer> getInterfaceRefs() {
        return interfaceRefs;
    }
}

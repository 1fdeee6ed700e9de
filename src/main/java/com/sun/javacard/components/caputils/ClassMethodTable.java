package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.exportfile.EfClass;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * The methods of a class file, one per method descriptor of the class. Only the declarations are
 * rebuilt: a method with code gets the body "throw null", since the CAP components are taken
 * from the input CAP file unchanged.
 */
public class ClassMethodTable {

    Method[] methods;

    public ClassMethodTable(ClassConstantPool cp, ClassDescriptor classDescriptor, EfClass efClass) {
        methods = new Method[classDescriptor.methodCount()];
        for (int i = 0; i < methods.length; i++) {
            MethodDescriptor md = classDescriptor.method(i);
            int flags = md.flags();
            // CAP method flags: static 0x08, abstract 0x40, constructor 0x80
            boolean isStatic = (flags & 0x08) != 0;
            boolean isConstructor = (flags & 0x80) != 0;
            String name = CAPUtil.getClassMethodName(classDescriptor, md, isStatic, isConstructor, efClass);
            String signature = CAPUtil.getMethodDescriptorString(md.typeOffset());
            int access = flags & 0x1F;
            InstructionList il = null;
            if ((flags & 0x40) != 0) {
                access |= Const.ACC_ABSTRACT;
            } else {
                il = new InstructionList();
                il.append(InstructionConst.ACONST_NULL);
                il.append(InstructionConst.ATHROW);
            }
            MethodGen mg = new MethodGen(access, Type.getReturnType(signature), Type.getArgumentTypes(signature),
                    null, name, null, il, cp.cpg);
            if (il != null) {
                mg.setMaxStack(1);
                mg.setMaxLocals();
                mg.removeLocalVariables();
            }
            methods[i] = mg.getMethod();
        }
    }
}

/*
 * Safe pointer over a type descriptor area: a u2 count, that many u2 constant pool type offsets,
 * then the type bytes.
 */
package com.sun.javacard.offcardverifier;

public class TypeDescriptor extends Safeptr {

    TypeDescriptor(Safeptr ptr) { super(ptr); }

    int constantPoolCount() { return u2(0); }

    public int constantPoolType(int index) { return u2(2+index*2); }
    
    public Safeptr at(int index) { return offset(index); }

    int firstTypeByte() { return 2 + constantPoolCount() * 2; }
    
    /**
     * Offset of the component's last byte, relative to this pointer's start.
     */
    int lastTypeByte() { return componentData.length - ofs - 1; }    
}

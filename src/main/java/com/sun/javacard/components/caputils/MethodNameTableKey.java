package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.MethodDescriptor;

/**
 * Key of the method-name cache: the token and the descriptor offset of a method, copied because
 * the descriptor cursors move on.
 */
public class MethodNameTableKey {

    private int token;
    private int descOffset;

    public MethodNameTableKey(ClassDescriptor classDescriptor, MethodDescriptor methodDescriptor) {
        this(methodDescriptor);
    }

    public MethodNameTableKey(MethodDescriptor methodDescriptor) {
        token = methodDescriptor.token();
        descOffset = methodDescriptor.getDescOffset();
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodNameTableKey)) {
            return false;
        }
        MethodNameTableKey k = (MethodNameTableKey) o;
        return k.token == token && k.descOffset == descOffset;
    }

    public int hashCode() {
        return (descOffset << 8) | token;
    }
}

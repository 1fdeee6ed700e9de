/*
 * Type of the null reference: it is a subtype of any class, array or null type, and its least
 * upper bound is that type when joined with one of them and null with any other. All instances are
 * equal, so hashCode returns one constant.
 */
package com.sun.javacard.offcardverifier;

public class TypeNull extends Type {

    public boolean equals(Object o) {
        return o != null && (o instanceof TypeNull);
    }
    
    public boolean isSubtype(Type t) {
        return (t instanceof TypeClass)
            || (t instanceof TypeArray)
            || (t instanceof TypeNull);
    }

    public Type lub(Type t) {
        if ((t instanceof TypeClass)
            || (t instanceof TypeArray)
            || (t instanceof TypeNull))
        {
            return t;
        }
        else
        {
            return null;
        }
    }

    public int hashCode() {
        return 0x20000;
    }

    String toStringAux() {
        return "<null>";
    }

    public TypeNull() {
    }

}

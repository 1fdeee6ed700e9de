/*
 * Models array types: equality, subtyping and least upper bound follow the element type, and every
 * array also fits under, and joins to, the Object class.
 */
package com.sun.javacard.offcardverifier;

public class TypeArray extends Type {
    public Type eltType;

    public boolean equals(Object that) {
        if (that == null || !(that instanceof TypeArray)) return false;
        return eltType.equals(((TypeArray) that).eltType);
    }

    public TypeArray(Type eltType) { this.eltType = eltType; }

    /**
     * Covariant: X[] is a subtype of Y[] only when X is a subtype of Y, and base element types
     * match only their own kind.
     */
    public boolean isSubtype(Type that) {
        return (that instanceof TypeArray && 
                eltType.isSubtype(((TypeArray) that).eltType))
            || (that instanceof TypeClass && ((TypeClass) that).classref == Classref.Object);
    }

    /**
     * Returns null for base or init types; short[] with byte[] gives Object, since the element lub
     * is null.
     */
    public Type lub(Type that) {
        if (that instanceof TypeArray) {
            Type t = eltType.lub(((TypeArray) that).eltType);
            if (t != null) return new TypeArray(t);
            else return new TypeClass(Classref.Object);
        }
        else if (that instanceof TypeClass) return new TypeClass(Classref.Object);
        else if (that instanceof TypeNull) return this;
        else return null;
    }
    
    public int hashCode() { return eltType.hashCode() | 0x10000; }

    /**
     * The replacement type records this in beforeNormalization, so toString still shows the
     * declared array type.
     */
    public Type normalize() { 
	if (eltType.equals(Type.Boolean)) {
	    Type t = new TypeArray(Type.Byte);
            t.beforeNormalization = this;
	    return t;
	}
        if (eltType instanceof TypeClass) {
            Type t = new TypeArray(eltType.normalize());
            t.beforeNormalization = this;
            return t;
        }
	    return this; 
    }

    String toStringAux() {  return eltType.toString() + "[]"; }
}

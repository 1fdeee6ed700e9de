/*
 * Class reference type keyed by an int classref. Subtyping, joins, normalization flags and
 * printing all delegate to Classref, while null joins to the class type itself.
 */
package com.sun.javacard.offcardverifier;

/** <code>TypeClass</code> represents class references */
public class TypeClass extends Type {
    public int classref;

    /** Classes with access flag 0x40 are normalized to Object. */
    public Type normalize() { 
	// The original is kept in beforeNormalization, so messages show the declared class instead of
	// Object.
	if ((Classref.checkAndGetAccessFlags(classref) 
	     & 0x40) != 0) {
	    Type t = new TypeClass(Classref.Object);
            t.beforeNormalization = this;
	    return t;
	}
            return this;
    }
    
    public TypeClass(int classref) { this.classref = classref; }

    public boolean equals (Object that) {
        return that != null && that instanceof TypeClass && ((TypeClass) that).classref == classref;
    }

    public boolean isSubtype(Type that) {
        return (that instanceof TypeClass 
                && Classref.isSubclass(classref, ((TypeClass) that).classref));
    }

    /**
     * Joins with a class through Classref.lub, with an array to Object, and with null to itself;
     * base and init types give null.
     */
    public Type lub(Type that) {
        if (that instanceof TypeClass) 
            return new TypeClass(Classref.lub(classref, ((TypeClass) that).classref));
        else if (that instanceof TypeArray) 
            return new TypeClass(Classref.Object);
        else if (that instanceof TypeNull)  
            return this;
        else return null;
    }
    
    /**
     * Consistent with equals, which compares classref alone.
     */
    public int hashCode() { return classref; }

    String toStringAux() { return Classref.pretty(classref); }


}

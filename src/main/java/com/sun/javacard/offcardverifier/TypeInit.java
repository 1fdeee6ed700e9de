/*
 * Type of an object allocated at pcNew whose constructor has not yet run. Identity rests on pcNew
 * alone, so types from different allocation sites never compare equal or join.
 */
package com.sun.javacard.offcardverifier;

/** <code>TypeInit</code> is the type of an object of class
    <code>classref</code> created at <code>pcNew</code>.  */
public class TypeInit extends Type {
    public int classref;
    public int pcNew;

    public TypeInit(int classref, int pcNew) { 
        this.classref = classref;
        this.pcNew = pcNew; 
    }
    
    public boolean equals(Object that) {
        // classref is ignored, so two values with the same pcNew are equal whatever their classes.
        return that != null && that instanceof TypeInit && pcNew == ((TypeInit) that).pcNew;
    }

    public boolean isSubtype(Type that) {
        return that instanceof TypeInit && pcNew == ((TypeInit)that).pcNew;
    }

    public Type lub(Type that) {
        return that instanceof TypeInit 
            ? (pcNew == ((TypeInit) that).pcNew ? this : null)
            : null;
    }
    
    /**
     * Sets bit 0x40000, so pcNew 5 hashes to 0x40005, away from the small TypeBase kind codes.
     */
    public int hashCode() { return 0x4_0000 | pcNew; }

    String toStringAux() { 
        return Messages.format("TypeInit.1", Classref.pretty(classref), pcNew); 
    }
}

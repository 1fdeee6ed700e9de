/*
 * Represents primitive kinds as an int code. Two values are equal, subtypes of each other or
 * joinable only when their kinds match, and normalization widens the small kinds to short.
 */
package com.sun.javacard.offcardverifier;

/** <code>TypeBase</code> is used for void, byte, short, int, int2, boolean */
public class TypeBase extends Type {
    /** Type (VOID, BOOLEAN, BYTE, SHORT, INT, INT2). */
    public int kind;
    /**
     * Extra payload set only by the two-argument constructor; equals, hashCode, isSubtype and lub
     * all ignore it.
     */
    public Object value;

    public static final int VOID = 1;
    public static final int BOOLEAN = 2;
    public static final int BYTE = 3;
    public static final int SHORT = 4;
    public static final int INT = 5;
    public static final int INT2 = 6;

    public TypeBase(int kind) {
        this.kind = kind;
    }

    public TypeBase(int kind, Object value) { 
        this.kind = kind;
        this.value = value;
    }    
    
    public boolean equals(Object that) {
        return that != null && that instanceof TypeBase && ((TypeBase) that).kind == kind;
    }
    
    public boolean isSubtype(Type that) {
        return that instanceof TypeBase && ((TypeBase)that).kind == kind;
    }
    
    /**
     * Returns this for matching kinds and null otherwise; for example, short lub byte is null.
     */
    public Type lub(Type that) {
        return (that instanceof TypeBase && ((TypeBase) that).kind == kind) ? this : null;
    }

    /**
     * Only INT counts as two words; INT2 and every other kind count as one.
     */
    public int wordSize() { 
        return kind == INT ? 2 : 1;
    }

    /**
     * Boolean and byte both become a fresh short that keeps the original in beforeNormalization
     * for printing; other kinds are returned unchanged.
     */
    public Type normalize() {
	switch (kind) {
	case BOOLEAN: 
	case BYTE: {
            Type t = new TypeBase(TypeBase.SHORT);
            t.beforeNormalization = this;
            return t;
        }
	default: return this;
	}
    }

    String toStringAux() {
        switch (kind) {
        case VOID: return "void";
        case BOOLEAN: return "boolean";
        case BYTE: return "byte";
        case SHORT: return "short";
        case INT: return "int";
        // INT2 also prints as int, so only kind tells the two apart.
        case INT2: return "int";
        default: return "<??" + kind + "??>";
        }}

    public int hashCode() { return kind; }

}

package com.sun.javacard.offcardverifier;

/** <code>Type</code> represents the types on the operand stack and in the local
    variables.  */
public abstract class Type {
    public abstract boolean isSubtype(Type that);
    public abstract Type lub(Type that); // least upper bound

    /** Printable representation, showing the type before normalization if there is one.  */
    public String toString() {
        // Messages show the type before normalization, e.g. "boolean" rather than the "short" it
        // normalized to.
        if (beforeNormalization != null) return beforeNormalization.toStringAux();
        return toStringAux();
    }
    /** Auxiliary method.  */
    abstract String toStringAux();

    /**
     * Overrides return a new Type whose beforeNormalization is the original; this default returns
     * itself.
     */
    public Type normalize() { return this; }
    protected Type beforeNormalization = null;

    public static final Type Byte = new TypeBase(TypeBase.BYTE);
    public static final Type Short = new TypeBase(TypeBase.SHORT);
    public static final Type Int = new TypeBase(TypeBase.INT);
    /**
     * Int2 takes one word and prints as "int"; Int takes two words.
     */
    public static final Type Int2 = new TypeBase(TypeBase.INT2);
    public static final Type Boolean = new TypeBase(TypeBase.BOOLEAN);
    public static final Type Void = new TypeBase(TypeBase.VOID);
    public static final Type BooleanArray = new TypeArray(Boolean);
    public static final Type ByteArray = new TypeArray(Byte);
    public static final Type ShortArray = new TypeArray(Short);
    public static final Type IntArray = new TypeArray(Int);
    public static final Type Null = new TypeNull();


    public int wordSize() { return 1; }

    /** Parse a type structure in the CAP file. */
    public static Type parseCap (Safeptr sig) {
        // Read as a method signature that must have no arguments and a non-void result.
        TypeMethod mty = TypeMethod.parseCap(sig);
        if (mty.args.length != 0) throw new VerifierError("Type.1", sig);
        if (mty.res.equals(Void)) 
            throw new VerifierError("Type.2", sig);
        return mty.res;
    }

    /** Parse a type structure in a field component. */
    public static Type parseField(int typeOffsetOrBasicToken) {
        // Bit 0x8000 clear: an offset into the type descriptor; set: a basic type token, of which
        // only 0x8002 to 0x8005 are accepted.
        if ((typeOffsetOrBasicToken & 0x8000) == 0)
            return parseCap(Cap.TypeDescr.at(typeOffsetOrBasicToken));
            switch(typeOffsetOrBasicToken) {
        case 0x8002: return Boolean;
        case 0x8003: return Byte;
        case 0x8004: return Short;
        case 0x8005: return Int;
        default: throw new VerifierError("Type.3", typeOffsetOrBasicToken);
        }}

    /** Parse a type structure for an export file. */
    public static Type parseExport(String sig) {
	TypeMethod mty = TypeMethod.parseExport(sig);
	if (mty.args.length != 0) throw new VerifierError("Type.4", sig);
	if (mty.res.equals(Void))
            throw new VerifierError("Type.5", sig);
        return mty.res;
    }

}

/*
 * Builds method signatures, a result type plus a list of argument types, from two encodings: the
 * nibble-packed form in a CAP file (parseCap) and the descriptor string in an export file
 * (parseExport). Both parsers keep the most recently decoded type pending in res, and each new
 * item first moves the pending one into args, so the last item read becomes the result. An Int
 * argument is moved as Int followed by Int2, so args holds one entry per word and
 * argumentsWordSize can return its length. Both parsers reject a Void argument and input that
 * yields no type.
 */
package com.sun.javacard.offcardverifier;

import java.util.Vector;

public class TypeMethod {

    /**
     * Byte 0 of p is the number of signature nibbles that follow, not the number of arguments, and
     * a class reference uses five of them. Example: count 3 with nibbles 3,5,2 sets Byte, then Int
     * moves Byte into args, then Boolean moves Int and Int2 into args, giving args [Byte, Int,
     * Int2] and result Boolean.
     */
    public static TypeMethod parseCap(Safeptr p) {
        Vector args = new Vector(4);
        int nargs = p.u1(0);
        Safeptr sig = p.offset(1);
        Type res = null;
        int i;
        for (i = 0; i < nargs; i++) {
            if (res != null) {
                args.add(res);
                if (res.equals(Type.Int)) {
                    args.add(Type.Int2);
                }
                res = null;
            }
            switch (sig.nibble(i)) {
            case 1:
                res = Type.Void;
                break;
            case 2:
                res = Type.Boolean;
                break;
            case 3:
                res = Type.Byte;
                break;
            case 4:
                res = Type.Short;
                break;
            case 5:
                res = Type.Int;
                break;
            case 6: {
                // The four nibbles after the tag form a 16-bit class reference, high nibble first,
                // so nibbles 1,2,3,4 give 0x1234.
                int ref = sig.nibble(i + 1) << 12
                          | sig.nibble(i + 2) << 8
                          | sig.nibble(i + 3) << 4
                          | sig.nibble(i + 4);
                Classref.check(ref);
                res = new TypeClass(ref);
                // Skips the four reference nibbles; the loop's i++ then moves past the last one.
                i += 4;
                break;
            }
            case 10:
                res = Type.BooleanArray;
                break;
            case 11:
                res = Type.ByteArray;
                break;
            case 12:
                res = Type.ShortArray;
                break;
            case 13:
                res = Type.IntArray;
                break;
            case 14: {
                int ref = sig.nibble(i + 1) << 12
                          | sig.nibble(i + 2) << 8
                          | sig.nibble(i + 3) << 4
                          | sig.nibble(i + 4);
                Classref.check(ref);
                res = new TypeArray(new TypeClass(ref));
                i += 4;
                break;
            }
            default:
                throw new VerifierError("TypeMethod.1",
                                        sig.nibble(i), p);
            }
        }
        // If a reference's nibbles run past the count, i ends above nargs, while a reference that
        // ends on the last counted nibble leaves i equal to nargs.
        if (i > nargs) {
            throw new VerifierError("TypeMethod.2", p);
        }
        // res can still be null here only when the nibble count is 0.
        if (res == null) {
            throw new VerifierError("TypeMethod.3", p);
        }
        TypeMethod tm = new TypeMethod();
        tm.res = res;
        tm.args = new Type[args.size()];
        for (int j = 0; j < tm.args.length; j++) {
            tm.args[j] = (Type)args.elementAt(j);
            // Void is accepted only as the result, which is never placed in args.
            if (tm.args[j].equals(Type.Void)) {
                throw new VerifierError("TypeMethod.4", p);
            }
            // Each int or int-array argument is reported through Cap.Header.useInts.
            if (tm.args[j].equals(Type.Int)
                || tm.args[j].equals(Type.IntArray)) {
                Cap.Header.useInts();
            }
        }
        return tm;
    }
    
    /**
     * Parentheses are skipped, so the descriptor's layout is not checked: every type found is
     * queued and the last one becomes the result. Example: "(BI)Z" reads Byte, then Int moves Byte
     * into args, the ')' moves Int and Int2 into args, and Z becomes the result, giving args
     * [Byte, Int, Int2].
     */
    public static TypeMethod parseExport(String signature) {
        Vector args = new Vector(4);
        Type  res  = null;
        int   i;
        for (i = 0; i < signature.length(); i++) {
            if (res != null) {
                args.add(res);
                if (res.equals(Type.Int)) {
                    args.add(Type.Int2);
                }
                res = null;
            }
            switch (signature.charAt(i)) {
            case '(':
            case ')':
                break;
            case 'V':
                res = Type.Void;
                break;
            case 'Z':
                res = Type.Boolean;
                break;
            case 'B':
                res = Type.Byte;
                break;
            case 'S':
                res = Type.Short;
                break;
            case 'I':
                res = Type.Int;
                break;
            case 'L': {
                // The class name runs from after the L to the next ';', and setting i to the
                // semicolon lets the loop's i++ step past it.
                int semi = signature.indexOf(';', i + 1);
                if (semi == -1) {
                    throw new VerifierError("TypeMethod.5",
                                            signature);
                }
                String nam = signature.substring(i + 1,
                                                 semi);
                int ref = Classref.refForName(nam);
                res = new TypeClass(ref);
                i = semi;
                break;
            }
            case '[':
                // Only one array dimension is accepted; the element type comes from the next
                // character.
                i += 1;
                switch (signature.charAt(i)) {
                case 'Z':
                    res = Type.BooleanArray;
                    break;
                case 'B':
                    res = Type.ByteArray;
                    break;
                case 'S':
                    res = Type.ShortArray;
                    break;
                case 'I':
                    res = Type.IntArray;
                    break;
                case 'L': {
                    int semi = signature.indexOf(';', i + 1);
                    if (semi == -1) {
                        throw new VerifierError("TypeMethod.6", signature);
                    }
                    String nam = signature.substring(i + 1,
                                                     semi);
                    int ref = Classref.refForName(nam);
                    res = new TypeArray(new TypeClass(ref));
                    i = semi;
                    break;
                }
                default:
                    throw new VerifierError("TypeMethod.7",
                                            signature.substring(i, 
                                                                i + 1), signature);
                }
                break;
            default:
                throw new VerifierError("TypeMethod.8", signature.substring(i,i+1), signature);
            }
        }
        // Input that is empty or holds only parentheses leaves res null.
        if (res == null) {
            throw new VerifierError("TypeMethod.9", signature);
        }
        TypeMethod tm = new TypeMethod();
        tm.res = res;
        tm.args = new Type[args.size()];
        for (i = 0; i < tm.args.length; i++) {
            tm.args[i] = (Type)args.elementAt(i);
            if (tm.args[i].equals(Type.Void)) {
                throw new VerifierError("TypeMethod.10", signature);
            }
        }
        return tm;
    }

    /**
     * Argument types in word order; the parsers store an Int as two entries, Int then Int2, while
     * the constructors below store their arguments exactly as given.
     */
    public Type[] args;
    public Type   res;

    public TypeMethod() {
    }

    public TypeMethod(Type res) {
        this.args = new Type[0];
        this.res  = res;
    }

    public TypeMethod(Type arg0, Type res) {
        this.args = new Type[1];
        this.args[0] = arg0;
        this.res = res;
    }

    public TypeMethod(Type arg0, Type arg1, Type res) {
        this.args = new Type[2];
        this.args[0] = arg0;
        this.args[1] = arg1;
        this.res = res;
    }

    public TypeMethod(Type arg0, Type arg1, Type arg2, Type res) {
        this.args = new Type[3];
        this.args[0] = arg0;
        this.args[1] = arg1;
        this.args[2] = arg2;
        this.res = res;
    }

    /**
     * Two signatures are equal when the argument counts, each argument in order, and the results
     * all match.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TypeMethod)) {
            return false;
        }
        TypeMethod tm = (TypeMethod)o;
        if (tm.args.length != this.args.length) {
            return false;
        }
        for (int i = 0; i < this.args.length; i++) {
            if (!tm.args[i].equals(this.args[i])) {
                return false;
            }
        }
        return tm.res.equals(this.res);
    }

    /**
     * Counts entries rather than types, so it equals the word size only when each Int is followed
     * by Int2, as the parsers arrange.
     */
    public int argumentsWordSize() {
        // Assume that this TypeMethod is correct!
        return args.length;
    }

    /**
     * Renders the result first, then the arguments in parentheses separated by commas; an Int2
     * entry appears as an argument of its own.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(res.toString());
        s.append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append(args[i].toString());
        }
        s.append(')');
        return s.toString();
    }

}

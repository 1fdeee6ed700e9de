package com.sun.javacard.offcardverifier;

/**
   <code> State</code> consists of the program counter, the
   contour, the local variables and the operand stack.
*/
public class State {
    /** program counter */
    public int pc;
    /** contour at program counter pc */
    public Contour contour;
    /**  Local var types at program counter pc or null if not yet known */
    public Type[] locals;
    /** The first <code>sp</code> entries of the type array
        <code>stack</code> are the types on the operand stack.  */
    public Type[] stack;
    /** Stack pointer: number of elements on the the operand stack. */
    public int sp;
    
    /** Constructor.  */
    public State(int pc, Contour contour, Type[] locals, Type[] stack, int sp) {
        this.pc = pc; 
        this.contour = contour;
        this.locals = locals;
        this.stack = stack;
        this.sp = sp;
    }

    /** Equality ignoring the locals and the stack  */
    public boolean equals(Object that) {
        if (that == null || !(that instanceof State)) return false;
        State other = (State) that;
        // States at the same pc and contour match even when their types differ; contour must be
        // non-null.
        return pc == other.pc && contour.equals(other.contour);
    }

    /** Corresponding hash code.  */
    public int hashCode() {
        // Uses the same fields as equals, so equal states share a hash.
        return pc + 263 * contour.hashCode();
    }

    public static void printLocals(Type[] locals) {
        // Prints to standard output directly, not through Messages.
        if (locals == null) {System.out.print("none "); return; } 
        for (int i = 0; i<locals.length; i++) {
            System.out.print(i + ":"); 
            if (locals[i] == null) System.out.print("_");
            else System.out.print(locals[i].toString());
            System.out.print(" ");
        }
    }

    public static void printStack(Type[] stack, int sp) {
        if (stack == null) { System.out.print ("[none]"); return; }
        System.out.print("[");
        for (int i = 0; i<sp; i++) {
            if (i > 0) System.out.print(" ");
            // Only the first sp entries are printed and each must be non-null; there is no "_"
            // placeholder as for locals.
            System.out.print(stack[i].toString());
        }
        System.out.print("]");
    }


}

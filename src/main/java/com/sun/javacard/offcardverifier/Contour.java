/*
 * Keeps an immutable linked stack of jsr return addresses: push builds a new node over the
 * receiver, so contours share tails, and the EMPTY sentinel (next null) ends every chain. equals
 * and hashCode walk the address sequences, so two separately built contours holding the same
 * addresses match.
 */
package com.sun.javacard.offcardverifier;

/** The stack of return addresses of the subroutines (jsr) being executed; EMPTY outside them. */
public class Contour {

    static final Contour EMPTY = new Contour(-1, null);

    final int retaddr;
    final Contour next;

    private Contour(int retaddr, Contour next) {
        this.retaddr = retaddr;
        this.next = next;
    }

    Contour push(int retaddr) { return new Contour(retaddr, this); }
    Contour pop()             { return next; }
    int top()                 { return retaddr; }
    boolean isEmpty()         { return next == null; }

    boolean contains(int addr) {
        for (Contour c = this; !c.isEmpty(); c = c.next)
            if (c.retaddr == addr) return true;
        return false;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Contour)) return false;
        Contour a = this, b = (Contour) o;
        for (; !a.isEmpty() && !b.isEmpty(); a = a.next, b = b.next)
            if (a.retaddr != b.retaddr) return false;
        // Equal only when both walks reach the sentinel together, so a shorter prefix never
        // matches.
        return a.isEmpty() && b.isEmpty();
    }

    public int hashCode() {
        int h = 0;
        for (Contour c = this; !c.isEmpty(); c = c.next) h = h * 31 + c.retaddr;
        return h;
    }

    public String toString() {
        // Prints bottom first: EMPTY.push(5).push(9) gives <5><9>.
        return isEmpty() ? "" : next.toString() + "<" + retaddr + ">";
    }
}

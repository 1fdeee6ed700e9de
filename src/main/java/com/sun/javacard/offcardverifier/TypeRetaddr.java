/*
 * Type of a return address tagged with the int retaddr: it equals, subtypes and joins only with a
 * TypeRetaddr holding the same value, and lub returns this or else null. hashCode ORs retaddr into
 * 0x30000, so equal instances hash alike.
 */
package com.sun.javacard.offcardverifier;

public class TypeRetaddr extends Type {

    public boolean equals(Object o) {
        return o != null
               && (o instanceof TypeRetaddr)
               && ((TypeRetaddr)o).retaddr == this.retaddr;
    }

    public boolean isSubtype(Type t) {
        return (t instanceof TypeRetaddr)
               && (((TypeRetaddr)t).retaddr == this.retaddr);
    }

    public Type lub(Type t) {
        if ((t instanceof TypeRetaddr)
            && (((TypeRetaddr)t).retaddr == this.retaddr))
        {
            return this;
        }
        else
        {
            return null;
        }
    }

    public int hashCode() {
        return 0x30000 | retaddr;
    }

    String toStringAux() {
        return Messages.format("TypeRetaddr.1", retaddr);
    }

    public int retaddr;

    public TypeRetaddr(int retaddr) {
        this.retaddr = retaddr;
    }

}

package com.sun.javacard.jcfile.constants;

/**
 * An entry of the package's constant pool. External entries carry the tokens of the export files;
 * internal ones are resolved to offsets by the assembler.
 */
public abstract class JcConstant {
    protected int index = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int i) {
        index = i;
    }

    /** Key under which the pool shares equal entries. */
    public abstract String getKey();
}

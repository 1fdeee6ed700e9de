package com.sun.javacard.exportfile;

/**
 * The converter's view of an exported field.
 */
public class EfField {

    private com.sun.javacard.offcardverifier.exportfile.EfField f;

    EfField(com.sun.javacard.offcardverifier.exportfile.EfField f) {
        this.f = f;
    }

    public int getToken() {
        return f.token;
    }
}

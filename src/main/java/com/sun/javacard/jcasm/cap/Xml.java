package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

import java.io.UnsupportedEncodingException;

/**
 * An XML descriptor of a CAP file; the subclass leaves its text in xmlFile.
 */
public abstract class Xml {

    protected JCPackage pkg;
    protected String xmlFile;

    public Xml(JCPackage pkg) {
        this.pkg = pkg;
    }

    public byte[] toByteArray() {
        try {
            return xmlFile.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return xmlFile.getBytes();
        }
    }
}

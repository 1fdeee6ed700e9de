/*
 * Gathers everything the parser reads for one package: its identity, imports, applets, constant
 * pool and classes, held in public vectors that the parser fills in file order.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A package as read from its JCA file.
 */
public class JCPackage {

    private PackageIdentifier id;
    /**
     * Set when the word "int" follows the version on the package line.
     */
    private boolean ints;
    public Vector<PackageIdentifier> imports = new Vector<PackageIdentifier>();
    public Vector<AppletDeclarator> applets = new Vector<AppletDeclarator>();
    public Vector<JCConstant> constants = new Vector<JCConstant>();
    public Vector<JCClass> classes = new Vector<JCClass>();

    public JCPackage(PackageIdentifier id, boolean ints) {
        this.id = id;
        this.ints = ints;
    }

    public String getName() {
        return id.getName();
    }

    public PackageIdentifier getIdentifier() {
        return id;
    }

    /**
     * Each enumeration walks the live vector, so changing the vector while enumerating affects
     * what is seen.
     */
    public Enumeration appletElements() {
        return applets.elements();
    }

    public Enumeration importElements() {
        return imports.elements();
    }

    public Enumeration classElements() {
        return classes.elements();
    }

    public boolean usesIntegers() {
        return ints;
    }

    // CAP format 2.1 is written; 2.2 with a Debug component
    public boolean is22Package() {
        // Depends only on global state: true whenever Globals.outputDebugData holds Debug
        // component bytes, whatever this package contains.
        return Globals.outputDebugData != null;
    }

    /**
     * Linear search by exact name, so the first class with that name wins; returns null if there
     * is none.
     */
    public JCClass getClass(String name) {
        for (int i = 0; i < classes.size(); i++) {
            if (classes.elementAt(i).getName().equals(name)) {
                return classes.elementAt(i);
            }
        }
        return null;
    }
}

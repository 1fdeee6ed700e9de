package com.sun.javacard.jcasm;

/**
 * An applet of the package: its AID and its class (a/b/C).
 */
public class AppletDeclarator {

    private AID aid;
    private String name;

    public AppletDeclarator(AID aid, String name) {
        this.aid = aid;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public AID getAid() {
        return aid;
    }
}

package com.sun.javacard.jcasm;

/**
 * Name, AID and version of a package: this package or an imported one.
 */
public class PackageIdentifier {

    private String name;
    private AID aid;
    private int major;
    private int minor;

    public PackageIdentifier(String name, AID aid, int major, int minor) {
        this.name = name;
        this.aid = aid;
        this.major = major;
        this.minor = minor;
    }

    public String getName() {
        return name;
    }

    public AID getAid() {
        return aid;
    }

    public int getMajorVersion() {
        return major;
    }

    public int getMinorVersion() {
        return minor;
    }
}

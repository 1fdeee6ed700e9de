package com.sun.javacard.jcfile;

/**
 * An imported package; its package token is its place in the package's import list.
 */
public class JcImport {
    public String packageName;
    public byte[] aid;
    public int majorVersion;
    public int minorVersion;

    public JcImport(String packageName, byte[] aid, int majorVersion, int minorVersion) {
        this.packageName = packageName;
        this.aid = aid;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
}

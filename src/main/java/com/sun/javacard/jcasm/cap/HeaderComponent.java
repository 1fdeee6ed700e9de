/*
 * Writes the Header component from pkg and the export flag given to the constructor. The flag byte
 * is built from three package tests, and the package name is added only when is22Package holds.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Header: magic, CAP format 2.1, flags (ACC_INT 1, ACC_EXPORT 2, ACC_APPLET 4), package version
 * and AID; format 2.2 (with a Debug component) adds the package name.
 */
public class HeaderComponent extends Component {

    private boolean export;

    public HeaderComponent(JCPackage pkg, boolean export) {
        super(pkg, 1);
        this.export = export;
    }

    public JCPackage getParentPackage() {
        return pkg;
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        // The magic number comes first, then the minor and major format bytes.
        out.writeInt(0xDECAFFED);
        out.writeByte(pkg.is22Package() ? 2 : 1);
        out.writeByte(2);
        // Flags are ORed together. For example, a package that uses integers and has applets but
        // is not exported gives 1 | 4 = 5.
        out.writeByte((pkg.usesIntegers() ? 1 : 0) | (export ? 2 : 0) | (pkg.applets.size() > 0 ? 4 : 0));
        // The package's minor version is written before its major version.
        out.writeByte(pkg.getIdentifier().getMinorVersion());
        out.writeByte(pkg.getIdentifier().getMajorVersion());
        writeAid(out, pkg.getIdentifier().getAid().toByteArray());
        if (pkg.is22Package()) {
            // The name is written as a one-byte length followed by getBytes in the platform
            // default charset.
            out.writeByte(pkg.getName().length());
            out.write(pkg.getName().getBytes());
        }
    }
}

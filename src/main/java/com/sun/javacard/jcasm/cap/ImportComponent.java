/*
 * Writes the Import component: a one-byte count, then for each entry of pkg.imports its minor
 * version, its major version and its AID through writeAid, all in vector order.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Import: version and AID of each imported package, in package token order.
 */
public class ImportComponent extends Component {

    public ImportComponent(JCPackage pkg) {
        super(pkg, 4);
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        out.writeByte(pkg.imports.size());
        for (int i = 0; i < pkg.imports.size(); i++) {
            PackageIdentifier p = pkg.imports.elementAt(i);
            // Minor comes before major here, as in the Header component.
            out.writeByte(p.getMinorVersion());
            out.writeByte(p.getMajorVersion());
            writeAid(out, p.getAid().toByteArray());
        }
    }
}

/*
 * Writes the Applet component body: a one-byte applet count, then for each applet in declaration
 * order its AID and the install method offset that CapLinker finds for its class name.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Applet: each applet's AID and the offset of its install method.
 */
public class AppletComponent extends Component {

    public AppletComponent(JCPackage pkg) {
        super(pkg, 3);
    }

    /**
     * Only the low 8 bits of the applet count fit in the leading byte.
     */
    protected void writeInfo(DataOutputStream out) throws IOException {
        out.writeByte(pkg.applets.size());
        for (int i = 0; i < pkg.applets.size(); i++) {
            AppletDeclarator a = pkg.applets.elementAt(i);
            writeAid(out, a.getAid().toByteArray());
            out.writeShort(CapLinker.installMethod(pkg, a.getName()));
        }
    }
}

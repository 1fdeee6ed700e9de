package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Directory: the sizes of the eleven components (twelve with Debug in 2.2; 0 for an absent one),
 * the static field sizes and the import and applet counts.
 */
public class DirectoryComponent extends Component {

    private Component[] components;
    private StaticFieldComponent staticField;

    // components: the other components, absent ones null
    public DirectoryComponent(JCPackage pkg, Component[] components, StaticFieldComponent staticField) {
        super(pkg, 2);
        this.components = components;
        this.staticField = staticField;
    }

    protected void writeInfo(DataOutputStream out) throws IOException {
        int[] sizes = new int[pkg.is22Package() ? 12 : 11];
        sizes[1] = 3 * 2 + sizes.length * 2 + 3;
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                sizes[components[i].getTag() - 1] = components[i].getSize();
            }
        }
        if (pkg.is22Package()) {
            sizes[11] = Globals.outputDebugData.length - 3;
        }
        for (int i = 0; i < sizes.length; i++) {
            out.writeShort(sizes[i]);
        }
        out.writeShort(staticField.getImageSize());
        out.writeShort(staticField.getArrayInitCount());
        out.writeShort(staticField.getArrayInitSize());
        out.writeByte(pkg.imports.size());
        out.writeByte(pkg.applets.size());
        out.writeByte(0);
    }
}

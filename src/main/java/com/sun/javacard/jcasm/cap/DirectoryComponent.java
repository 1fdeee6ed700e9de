package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCPackage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Directory: the sizes of the eleven components (0 for an absent one), the static field sizes and
 * the import and applet counts.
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
        int[] sizes = new int[11];
        sizes[1] = 3 * 2 + 11 * 2 + 3;
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                sizes[components[i].getTag() - 1] = components[i].getSize();
            }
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

/*
 * Gives access to the directory component, whose field positions after the size table depend on
 * its 11 or 12 entries. verify compares the recorded sizes, import count and applet count with the
 * other components, walks the custom component entries up to the component's end, and only warns
 * when a custom tag and size registered in Cap.customTags has no matching entry.
 */
package com.sun.javacard.offcardverifier;

/**
 * Directory component: u2 component_sizes[11, 12 in 2.2], static_field_size_info (u2 image_size,
 * u2 array_init_count, u2 array_init_size), u1 import_count, u1 applet_count, u1 custom_count,
 * custom_component_info[] (u1 tag, u2 size, u1 AID_length, AID).
 */
public class DirectoryComponent extends Safeptr {

    DirectoryComponent(byte[] data) { super(data, "Directory"); }

    int sizeCount()          { return Cap.capMinorVersion >= 2 ? 12 : 11; }
    /**
     * Tags start at 1, so tag 1 reads offset 0.
     */
    int componentSize(int tag) { return u2(2 * (tag - 1)); }
    /**
     * With 12 sizes, image_size sits at 24, import_count at 30, custom_count at 32, and the custom
     * entries start at 33.
     */
    int imageSize()          { return u2(2 * sizeCount()); }
    int arrayInitCount()     { return u2(2 * sizeCount() + 2); }
    int arrayInitSize()      { return u2(2 * sizeCount() + 4); }
    int importCount()        { return u1(2 * sizeCount() + 6); }
    int appletCount()        { return u1(2 * sizeCount() + 7); }
    int customCount()        { return u1(2 * sizeCount() + 8); }

    void verify() {
        for (int tag = 1; tag <= sizeCount(); tag++)
            if (componentSize(tag) != Cap.sizeOf(tag))
                throw new VerifierError("Directory.1", Cap.NAMES[tag], componentSize(tag), Cap.sizeOf(tag));
        if (importCount() != Cap.Import.count())
            throw new VerifierError("Directory.2", importCount(), Cap.Import.count());
        // A missing applet component counts as zero applets.
        int applets = Cap.Applet == null ? 0 : Cap.Applet.count();
        if (appletCount() != applets)
            throw new VerifierError("Directory.3", appletCount(), applets);
        Safeptr p = offset(2 * sizeCount() + 9);
        int[] tags = new int[customCount()];
        int[] sizes = new int[customCount()];
        for (int i = 0; i < customCount(); i++) {
            tags[i] = p.u1(0);
            sizes[i] = p.u2(1);
            if (tags[i] < 128)
                throw new VerifierError("Directory.4", tags[i]);
            int len = p.u1(3);
            if (len < 5 || len > 16)
                throw new VerifierError("Directory.5", tags[i], len);
            // Each entry takes a tag, a u2 size and the AID length byte plus the AID itself: 4 +
            // len bytes.
            p.advance(4 + len);
        }
        if (!p.atComponentEnd())
            throw new VerifierError("Directory.6", size(), p.ofs);
        for (int i = 0; i < Cap.customTags.size(); i++) {
            int tag = ((Integer) Cap.customTags.elementAt(i)).intValue();
            int sz = ((Integer) Cap.customSizes.elementAt(i)).intValue();
            boolean found = false;
            for (int j = 0; j < tags.length; j++)
                found |= tags[j] == tag && sizes[j] == sz;
            if (!found)
                VerifierError.warning("Directory.7", new Integer(tag));
        }
    }
}

package com.sun.javacard.offcardverifier;

import java.util.BitSet;

/**
 * ReferenceLocation component: u2 byte_index_count, u1 offsets_to_byte_indices[], u2
 * byte2_index_count, u1 offsets_to_byte2_indices[]. Each offset is the distance from the previous
 * location in the Method component; 255 only moves on by 255. The locations must be exactly the
 * constant pool indices found in the bytecodes.
 */
class RefLocComponent extends Safeptr {

    RefLocComponent(byte[] data) { super(data, "RefLocation"); }

    void verify() {
        Safeptr p = offset(0);
        check(p, Cap.Method.byteIndexLocs, "RefLocation.1");
        check(p, Cap.Method.byte2IndexLocs, "RefLocation.2");
        if (!p.atComponentEnd())
            throw new VerifierError("RefLocation.3", size(), p.ofs);
    }

    private void check(Safeptr p, BitSet expected, String key) {
        int n = p.u2(0);
        p.advance(2);
        BitSet found = new BitSet();
        int loc = 0;
        for (int i = 0; i < n; i++, p.advance(1)) {
            loc += p.u1(0);
            if (p.u1(0) != 255) found.set(loc);
        }
        BitSet diff = (BitSet) found.clone();
        diff.xor(expected);
        if (!diff.isEmpty())
            throw new VerifierError(key, diff.nextSetBit(0));
    }
}

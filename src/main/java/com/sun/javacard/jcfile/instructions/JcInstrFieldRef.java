package com.sun.javacard.jcfile.instructions;

import com.sun.javacard.jcfile.constants.JcConstantFieldRef;

/**
 * getfield/putfield (one-byte pool index, two with the _w forms) and getstatic/putstatic (two bytes).
 */
public class JcInstrFieldRef extends JcInstruction {
    private JcConstantFieldRef ref;

    public JcInstrFieldRef(String mnemonic, JcConstantFieldRef ref) {
        super(mnemonic);
        this.ref = ref;
    }

    public JcConstantFieldRef getFieldRef() {
        return ref;
    }

    public int getSize() {
        return (mnemonic.startsWith("getfield") || mnemonic.startsWith("putfield"))
                && !mnemonic.endsWith("_w") ? 2 : 3;
    }
}

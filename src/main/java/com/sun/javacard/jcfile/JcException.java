package com.sun.javacard.jcfile;

import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

/**
 * An exception handler: the instructions from start up to (not including) end, the handler's first
 * instruction and the caught class ("finally" for all).
 */
public class JcException {
    public JcInstruction start;
    public JcInstruction end;
    public JcInstruction handler;
    private JcConstantClassRef catchType;

    public JcException(JcInstruction start, JcInstruction end, JcInstruction handler,
            JcConstantClassRef catchType) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.catchType = catchType;
    }

    public JcConstantClassRef getCatchTypeClassRef() {
        return catchType;
    }
}

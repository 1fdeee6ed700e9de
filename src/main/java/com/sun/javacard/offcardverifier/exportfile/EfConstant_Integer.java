package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * u4 value, the value of a constant field.
 */
class EfConstant_Integer extends EfConstant {
	int value;

	EfConstant_Integer(ExportFile ef) {
		super(ef);
	}

	void read() throws IOException {
		value = ef.in.readInt();
	}
}

package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * u2 length, then the bytes of a modified UTF-8 string.
 */
class EfConstant_Utf8 extends EfConstant {
	String contents;

	EfConstant_Utf8(ExportFile ef) {
		super(ef);
	}

	void read() throws IOException {
		contents = ef.in.readUTF();
	}
}

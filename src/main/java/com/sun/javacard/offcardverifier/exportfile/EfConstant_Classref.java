/*
 * Holds a class name index; check, run once the whole pool is read, makes sure it names a UTF-8
 * entry, which name() then casts.
 */
package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * u2 index of the class name (slash form).
 */
class EfConstant_Classref extends EfConstant {
	int nameIndex;

	EfConstant_Classref(ExportFile ef) {
		super(ef);
	}

	void read() throws IOException {
		nameIndex = ef.in.readUnsignedShort();
	}

	void check() {
		ef.checkUtf8Index(nameIndex);
	}

	String name() {
		return ((EfConstant_Utf8) ef.constantPool[nameIndex]).contents;
	}
}

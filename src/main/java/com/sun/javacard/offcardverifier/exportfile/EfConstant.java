package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

/**
 * A constant-pool entry: u1 tag, then the entry's own bytes.
 */
abstract class EfConstant extends EfElement {
	static final int UTF8 = 1;
	static final int INTEGER = 3;
	static final int CLASSREF = 7;
	static final int PACKAGE = 13;

	int tag;

	EfConstant(ExportFile ef) {
		super(ef);
	}

	abstract void read() throws IOException;

	/**
	 * Checks the indices this entry holds, once the whole pool is read.
	 */
	void check() {
	}

	static EfConstant read(ExportFile ef, int index) throws IOException {
		EfConstant c;
		int tag = ef.in.readUnsignedByte();
		switch (tag) {
		case UTF8:
			c = new EfConstant_Utf8(ef);
			break;
		case INTEGER:
			c = new EfConstant_Integer(ef);
			break;
		case CLASSREF:
			c = new EfConstant_Classref(ef);
			break;
		case PACKAGE:
			c = new EfConstant_Package(ef);
			break;
		default:
			throw new VerifierError("ExportFile.4", tag, index);
		}
		c.tag = tag;
		c.read();
		return c;
	}
}

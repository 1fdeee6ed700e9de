package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * u1 flags, u2 name index, u1 minor, u1 major, u1 AID length, AID.
 */
class EfConstant_Package extends EfConstant {
	int flags;
	int nameIndex;
	int minor;
	int major;
	byte[] aid;

	EfConstant_Package(ExportFile ef) {
		super(ef);
	}

	void read() throws IOException {
		flags = ef.in.readUnsignedByte();
		nameIndex = ef.in.readUnsignedShort();
		minor = ef.in.readUnsignedByte();
		major = ef.in.readUnsignedByte();
		aid = new byte[ef.in.readUnsignedByte()];
		ef.in.readFully(aid);
	}

	void check() {
		ef.checkUtf8Index(nameIndex);
	}
}

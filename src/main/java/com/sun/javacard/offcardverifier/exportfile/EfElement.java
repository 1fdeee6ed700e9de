package com.sun.javacard.offcardverifier.exportfile;

/**
 * A part of an export file; it reads its own bytes from the file's stream.
 */
abstract class EfElement {
	ExportFile ef;

	EfElement(ExportFile ef) {
		this.ef = ef;
	}
}

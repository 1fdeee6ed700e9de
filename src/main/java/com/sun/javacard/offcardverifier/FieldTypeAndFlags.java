/*
 * Pairs a field's parsed type with a flag word, built either from a CAP type offset or basic-type
 * token, or from an export-file field.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfField;

class FieldTypeAndFlags {
    Type fty;
    int  flags;
    
    /** Constructor for instance and class fields. */
    FieldTypeAndFlags(int typeOrOffset, int flags) {
	this.fty = Type.parseField(typeOrOffset);
	this.flags = flags;
    }
    
    /** Constructor for external fields. */
    FieldTypeAndFlags(EfField efield) {
	this.fty = Type.parseExport(efield.sig());
	this.flags = 0;
	// Only bits 0x0001, 0x0004, 0x0008 and 0x0010 of the export access flag are copied; all other
	// bits are dropped.
	if ((efield.accessFlag & 0x0001) != 0) flags |= 0x0001;
	if ((efield.accessFlag & 0x0004) != 0) flags |= 0x0004;
	if ((efield.accessFlag & 0x0008) != 0) flags |= 0x0008;
	if ((efield.accessFlag & 0x0010) != 0) flags |= 0x0010;
    }
}

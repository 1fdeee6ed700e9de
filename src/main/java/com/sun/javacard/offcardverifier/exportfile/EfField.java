package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;

/**
 * An exported field: u1 token, u2 flags, u2 name, u2 descriptor, u2 attribute count, attributes.
 * Of the attributes only ConstantValue (u2 name, u4 length 2, u2 Integer index) is kept; others
 * are skipped.
 */
public class EfField extends EfElement {
	public short token;
	public int accessFlag;
	int nameIndex;
	int descriptorIndex;
	int constantValueIndex = -1;

	// public | protected | static | final
	final static private int validFlags = 0x1d;

	EfField(ExportFile ef) {
		super(ef);
	}

	void read() throws IOException {
		token = (short) ef.in.readUnsignedByte();
		accessFlag = ef.in.readUnsignedShort();
		nameIndex = ef.in.readUnsignedShort();
		ef.checkUtf8Index(nameIndex);
		descriptorIndex = ef.in.readUnsignedShort();
		ef.checkUtf8Index(descriptorIndex);
		for (int n = ef.in.readUnsignedShort(); n > 0; n--) {
			int attributeName = ef.in.readUnsignedShort();
			ef.checkUtf8Index(attributeName);
			int length = ef.in.readInt();
			if (ef.utf8(attributeName).equals("ConstantValue")) {
				if (length != 2) {
					throw new VerifierError("EfField.2", length);
				}
				constantValueIndex = ef.in.readUnsignedShort();
				ef.checkIndex(constantValueIndex, EfConstant.INTEGER);
			} else {
				ef.in.skipBytes(length);
			}
		}
	}

	public String name() {
		return ef.utf8(nameIndex);
	}

	public String sig() {
		return ef.utf8(descriptorIndex);
	}

	/**
	 * The value of a constant field, or null.
	 */
	public Integer constantValue() {
		if (constantValueIndex < 0) {
			return null;
		}
		return ((EfConstant_Integer) ef.constantPool[constantValueIndex]).value;
	}

	/**
	 * names and both bitsets are shared by the caller across a class's fields. Token 0xFF, that
	 * of a constant, may repeat.
	 */
	void verify(boolean isInterface, HashSet<String> names, BitSet staticTokens, BitSet instanceTokens) {
		try {
			if (!EfNames.validFieldName(name())) {
				throw new VerifierError("EfField.3");
			}
			if (!EfNames.validFieldDescriptor(sig())) {
				throw new VerifierError("EfField.4", sig());
			}
			if ((accessFlag & ~validFlags) != 0) {
				throw new VerifierError("EfField.5", accessFlag);
			}
			if ((accessFlag & 5) == 5 || (accessFlag & 5) == 0) {
				throw new VerifierError("EfField.6");
			}
			if (isInterface && (accessFlag & 0x19) != 0x19) {
				throw new VerifierError("EfField.7");
			}
			if (constantValueIndex >= 0 && ((accessFlag & 0x18) != 0x18 || sig().length() != 1)) {
				throw new VerifierError("EfField.8");
			}
			if (!names.add(name())) {
				throw new VerifierError("EfField.9");
			}
			BitSet tokens = (accessFlag & 8) != 0 ? staticTokens : instanceTokens;
			if (token != 0xFF && tokens.get(token)) {
				throw new VerifierError("EfField.10", token);
			}
			tokens.set(token);
		} catch (VerifierError e) {
			throw new VerifierError("EfField.1", name(), e.getMessage());
		}
	}
}

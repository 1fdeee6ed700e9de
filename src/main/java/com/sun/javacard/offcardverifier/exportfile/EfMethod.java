/*
 * Reads one method entry of an export file and checks it. read() takes a token byte and three
 * unsigned shorts from the shared stream of ef, and keeps only the constant-pool indexes, which
 * name() and sig() resolve on demand. The caller passes verify() a set of seen methods and two
 * token bitsets that it shares across a class's methods, so duplicates and token clashes are
 * caught across calls. compareTo() and checkEquality() compare this entry's token and flags with
 * another method's, and both begin with the token and static checks in compareCommon().
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;

public class EfMethod extends EfElement {
	/**
	 * Read as an unsigned byte, so it lies in 0 to 255 and can index the token bitsets in verify()
	 * directly.
	 */
	public short token;
	/**
	 * Bits used here, as the constants below name them: 0x1 public, 0x4 protected, 0x8 static,
	 * 0x10 final, 0x400 abstract.
	 */
	public int accessFlag;
	int nameIndex;
	int descriptorIndex;
	private boolean sameVersion;

	private String parentClassName;
	private EfClass parentClass;

	EfMethod(ExportFile ef, String parentClassName) {
		super(ef);
		this.parentClassName = parentClassName;
	}
	
	/**
	 * Looks the parent class up by name on the first call and caches it in parentClass for later
	 * calls.
	 */
	public EfClass getParentClass() {
		if (parentClass == null) {
			parentClass = ef.findClassByName(parentClassName);
		}
		return parentClass;
	}

	/**
	 * Field order follows the entry layout: one token byte, then access flags, name index and
	 * descriptor index as unsigned shorts. Both indexes go through ef.checkUtf8Index(), and name()
	 * and sig() rely on that check when they cast the pool entry.
	 */
	void read() throws IOException {
		token = (short) ef.in.readUnsignedByte();
		accessFlag = ef.in.readUnsignedShort();
		nameIndex = ef.in.readUnsignedShort();
		ef.checkUtf8Index(nameIndex);
		descriptorIndex = ef.in.readUnsignedShort();
		ef.checkUtf8Index(descriptorIndex);
	}

	public String name() {
		return ((EfConstant_Utf8) ef.constantPool[nameIndex]).contents;
	}

	public String sig() {
		return ((EfConstant_Utf8) ef.constantPool[descriptorIndex]).contents;
	}
	
	/**
	 * Static methods (flag 0x8) and constructors share one token space in verify(), and all other
	 * methods use the virtual one.
	 */
	public boolean isStaticOrInit()
	{
		return (((accessFlag & 8) != 0) || (name().equals("<init>")));
	}

	// public | protected | static | final | abstract
	final static private int validFlags = 0x41d;

	// public | protected
	final static private int publicProtectedFlags = 0x5;

	// final | abstract
	final static private int abstractFinalFlags = 0x410;

	// static | abstract
	final static private int abstractStaticFlags = 0x408;

	// abstract | public
	final static private int abstractPublicFlags = 0x401;

	/**
	 * The name and descriptor checks throw unwrapped. Any VerifierError from the later checks is
	 * rethrown as EfMethod.12, carrying this method and the first message. The token is marked in
	 * its bitset only after every check has passed.
	 */
	void verify(boolean isInterface, HashSet<EfMethod> seen, BitSet staticOrInitTokens, BitSet virtualTokens) {
		if (!EfNames.validMethodName(name())) {
			throw new VerifierError("EfMethod.3", name());
		}
		if (!EfNames.validMethodDescriptor(sig())) {
			throw new VerifierError("EfMethod.4", sig());
		}
		try {
			// Any bit outside 0x41d fails. For example, flags 0x2 give 0x2 & ~0x41d = 0x2, which
			// raises EfMethod.5.
			if ((accessFlag & ~(validFlags)) != 0) {
				throw new VerifierError("EfMethod.5", accessFlag);
			}
			if ((accessFlag & publicProtectedFlags) == publicProtectedFlags) {
				throw new VerifierError("EfMethod.6");
			}
			if ((accessFlag & publicProtectedFlags) == 0) {
				throw new VerifierError("EfMethod.7");
			}
			if ((accessFlag & abstractFinalFlags) == abstractFinalFlags) {
				throw new VerifierError("EfMethod.8");
			}
			if ((accessFlag & abstractStaticFlags) == abstractStaticFlags) {
				throw new VerifierError("EfMethod.9");
			}
			if (isInterface && ((accessFlag & abstractPublicFlags) != abstractPublicFlags)) {
				throw new VerifierError("EfMethod.10");
			}
			if (name().equals("<init>") && ((accessFlag & 8) != 0)) {
				throw new VerifierError("EfMethod.11");
			}
			// seen relies on equals() and hashCode(), so a second method with the same name and
			// descriptor fails whatever its token.
			if (!seen.add(this)) {
				throw new VerifierError("EfMethod.1");
			}
			BitSet tokens = isStaticOrInit() ? staticOrInitTokens : virtualTokens;
			if (tokens.get(token)) {
				throw new VerifierError("EfMethod.2", token);
			}
			// For a virtual method of a class, each superclass defined in this same file is
			// scanned; superclasses not found here are skipped. An overriding method must keep the
			// superclass token. A new method must take a token above the superclass's highest virtual
			// token, e.g. with max 4, tokens 2 and 4 fail.
			if (!isInterface && !isStaticOrInit()) {
				for (EfClass ec: ef.classes) {
					if (ec.thisName().equals(parentClassName)) {
						for (int i = 0; i<ec.supers.length; i++) {
							String superName = ec.superName(i);
							boolean found = false;
							for (int j = 0; j<ef.classes.length && !found; j++) {
								if (ef.classes[j].thisName().equals(superName)) {
									EfClass superClass = ef.classes[j];
									found = true;
									boolean overridden = false;
									// Starting at -1 lets a superclass with no virtual methods
									// accept any token, since token is never below 0.
									short maxToken = -1;
									for (int k = 0; k<superClass.methods.length && !overridden; k++) {
										EfMethod method = superClass.methods[k];
										if (!method.isStaticOrInit()) {
											if (method.token > maxToken) {
												maxToken = method.token;
											}
											if (method.equals(this)) {
												overridden = true;
												if (method.token != token) {
													throw new VerifierError(
															"EfMethod.13");
												}
											}
										}
									}
									if (!overridden) {
										if (token <= maxToken) {
											throw new VerifierError(
											"EfMethod.14");
										}
									}
								}
							}
						}
					}
				}
			}
			tokens.set(token);
		} catch (VerifierError e) {
			throw new VerifierError("EfMethod.12", this, e.getMessage());
		}
	}

	/**
	 * Compares only name and descriptor, not token, flags or parent class. This is what lets the
	 * scan in verify() match an overriding method in a superclass.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof EfMethod)) {
			return false;
		}
		EfMethod method = (EfMethod)o;
		return name().equals(method.name()) && sig().equals(method.sig());
	}

	public int hashCode() {
		return name().hashCode() * 31 + sig().hashCode();
	}

	public String toString() {
		return EfNames.prettyMethod(name(), sig());
	}

	/**
	 * Fails if this method is public and method is not, or if method is abstract and this is not.
	 * It also fails if method is final and this is not, unless allowFinalChange is set.
	 */
	public void compareTo(EfMethod method, boolean allowFinalChange) {
		sameVersion = false;
		compareCommon(method);
		// public
		if ((accessFlag & 1) >
			(method.accessFlag & 1)) {
			throw new VerifierError("RevisionError.25", name(), parentClassName);
		}
		// final
		if (((accessFlag & 0x10) <
			(method.accessFlag & 0x10))  &&
			!allowFinalChange)
		{
			throw new VerifierError("RevisionError.26", name(), parentClassName);
		}
		// abstract
		if ((accessFlag & 0x400) <
			(method.accessFlag & 0x400)) {
			throw new VerifierError("RevisionError.27", name(), parentClassName);
		}
	}

	/**
	 * Requires the public, protected, final and abstract bits to match exactly. A mismatch in the
	 * first three gives RevisionError.24, and a mismatch in abstract gives RevisionError.28.
	 */
	public void checkEquality(EfMethod method) {
		sameVersion = true;
		compareCommon(method);
		// public
		if ((accessFlag & 1) !=
			(method.accessFlag & 1)) {
			throw new VerifierError("RevisionError.24", name(), parentClassName);
		}
		// protected
		if ((accessFlag & 4) !=
			(method.accessFlag & 4)) {
			throw new VerifierError("RevisionError.24", name(), parentClassName);
		}
		// final
		if ((accessFlag & 0x10) !=
			(method.accessFlag & 0x10)) {
			throw new VerifierError("RevisionError.24", name(), parentClassName);
		}
		// abstract
		if ((accessFlag & 0x400) !=
			(method.accessFlag & 0x400)) {
			throw new VerifierError("RevisionError.28", name(), parentClassName);
		}
	}

	void compareCommon(EfMethod method) {
		if (token != method.token) {
			throw new VerifierError("RevisionError.23", name(),
				parentClassName);
		}
		// static
		if ((accessFlag & 8) !=
			 (method.accessFlag & 8)) {
			throw new VerifierError("RevisionError.38", name(), parentClassName);
		}
	}
}

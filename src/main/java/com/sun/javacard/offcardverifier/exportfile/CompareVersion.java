/*
 * Compares two export files of one package level by level. compare checks the package name, AID
 * and major version and that the minor version has not dropped. It then pairs each old class with
 * the new class of the same name and hands it to compareClass, which checks flags, superclass and
 * superinterface lists, each field through compareField and each method through EfMethod. The
 * first broken rule throws a VerifierError with a RevisionError key; with equal minor versions,
 * anything found only in the new file is an error too.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.util.Arrays;

/**
 * Checks that a new revision of a package's export file is binary compatible with the old one.
 * With a greater minor version the new file may add classes, fields and methods and widen access;
 * with the same version both files must describe the same package.
 */
public class CompareVersion {

	public static void compare(ExportFile newFile, ExportFile oldFile) {
		if (!newFile.thisName().equals(oldFile.thisName())) {
			throw new VerifierError("RevisionError.1", newFile.thisName(), oldFile.thisName());
		}
		if (!Arrays.equals(newFile.aid(), oldFile.aid())) {
			throw new VerifierError("RevisionError.2", newFile.thisName());
		}
		if (newFile.majorVersion() != oldFile.majorVersion()) {
			throw new VerifierError("RevisionError.3", newFile.majorVersion(), oldFile.majorVersion());
		}
		// With old minor 2, new minor 1 fails here, new minor 3 allows additions and new minor 2
		// sets sameVersion and allows none.
		if (newFile.minorVersion() < oldFile.minorVersion()) {
			throw new VerifierError("RevisionError.4", newFile.minorVersion(), oldFile.minorVersion());
		}
		boolean sameVersion = newFile.minorVersion() == oldFile.minorVersion();
		for (EfClass oldClass : oldFile.classes) {
			EfClass newClass = newFile.findClassByName(oldClass.thisName());
			if (newClass == null) {
				throw new VerifierError("RevisionError.5", oldClass.thisName());
			}
			compareClass(newClass, oldClass, sameVersion);
		}
		for (EfClass newClass : newFile.classes) {
			if (sameVersion && oldFile.findClassByName(newClass.thisName()) == null) {
				throw new VerifierError("RevisionError.34", newClass.thisName());
			}
		}
	}

	/**
	 * True when flag is set in the old flags and clear in the new ones.
	 */
	private static boolean lost(int newFlags, int oldFlags, int flag) {
		return (oldFlags & flag) != 0 && (newFlags & flag) == 0;
	}

	private static void compareClass(EfClass newClass, EfClass oldClass, boolean sameVersion) {
		String name = oldClass.thisName();
		int newFlags = newClass.accessFlag;
		int oldFlags = oldClass.accessFlag;
		if (newClass.token != oldClass.token) {
			throw new VerifierError("RevisionError.6", name);
		}
		// The arguments are swapped, so this fires when the new class gains final (0x10), which
		// the old one lacked; the next check does the same for abstract (0x400).
		if (lost(oldFlags, newFlags, 0x10)) {
			throw new VerifierError("RevisionError.7", name);
		}
		if (lost(oldFlags, newFlags, 0x400)) {
			throw new VerifierError("RevisionError.8", name);
		}
		if (newClass.isInterface() != oldClass.isInterface()) {
			throw new VerifierError("RevisionError.9", name);
		}
		// In normal order: shareable (0x800) and 0x1000 may not be dropped, though they may be
		// added.
		if (lost(newFlags, oldFlags, 0x800)) {
			throw new VerifierError("RevisionError.10", name);
		}
		if (lost(newFlags, oldFlags, 0x1000)) {
			throw new VerifierError("RevisionError.11", name);
		}
		// Equal versions need identical flags, which also rejects any flag the checks above would
		// let a greater minor version add.
		if (sameVersion && newFlags != oldFlags) {
			throw new VerifierError("RevisionError.12", name);
		}
		// Superclasses use keys 13 and 14, superinterfaces 15 and 16.
		compareNames(newClass.superNames(), oldClass.superNames(), sameVersion, name, 13);
		compareNames(newClass.interfaceNames(), oldClass.interfaceNames(), sameVersion, name, 15);
		for (EfField oldField : oldClass.fields) {
			compareField(findField(newClass, oldField.name()), oldField, sameVersion, name);
		}
		for (EfField newField : newClass.fields) {
			if (sameVersion && findField(oldClass, newField.name()) == null) {
				throw new VerifierError("RevisionError.31", newField.name(), name);
			}
		}
		// A method may become final when no client can have overridden it: in a final class, or
		// a static method.
		for (EfMethod oldMethod : oldClass.methods) {
			EfMethod newMethod = findMethod(newClass, oldMethod);
			if (newMethod == null) {
				throw new VerifierError("RevisionError.32", oldMethod, name);
			}
			if (sameVersion) {
				oldMethod.checkEquality(newMethod);
			} else {
				// The boolean is true in an old final class or for an old static (0x08) method.
				oldMethod.compareTo(newMethod, (oldFlags & 0x10) != 0 || (oldMethod.accessFlag & 8) != 0);
			}
		}
		for (EfMethod newMethod : newClass.methods) {
			if (sameVersion && findMethod(oldClass, newMethod) == null) {
				throw new VerifierError("RevisionError.33", newMethod, name);
			}
		}
	}

	/**
	 * Every old superclass or superinterface must stay (key n); with the same version no new one
	 * may come (key n + 1).
	 */
	private static void compareNames(String[] newNames, String[] oldNames, boolean sameVersion, String name, int n) {
		for (String oldName : oldNames) {
			// Only membership is tested, so the order of the names may change, but a removed name
			// fails even with a greater minor version.
			if (!Arrays.asList(newNames).contains(oldName)) {
				throw new VerifierError("RevisionError." + n, name, oldName);
			}
		}
		// Every old name is present by now, so a longer list shows an added name: old [A] and new
		// [A, B] fail with key n + 1.
		if (sameVersion && newNames.length != oldNames.length) {
			throw new VerifierError("RevisionError." + (n + 1), name);
		}
	}

	private static void compareField(EfField newField, EfField oldField, boolean sameVersion, String className) {
		String name = oldField.name();
		if (newField == null) {
			throw new VerifierError("RevisionError.17", name, className);
		}
		if (newField.token != oldField.token) {
			throw new VerifierError("RevisionError.18", name, className);
		}
		if (!newField.sig().equals(oldField.sig())) {
			throw new VerifierError("RevisionError.19", name, className);
		}
		if (lost(newField.accessFlag, oldField.accessFlag, 1)) {
			throw new VerifierError("RevisionError.20", name, className);
		}
		// The static bit must match both ways: a field may neither become static nor stop being
		// static.
		if ((newField.accessFlag & 8) != (oldField.accessFlag & 8)) {
			throw new VerifierError("RevisionError.21", name, className);
		}
		// The arguments are swapped, so this fires when the new field gains final (0x10); with a
		// greater minor version, dropping final passes.
		if (lost(oldField.accessFlag, newField.accessFlag, 0x10)) {
			throw new VerifierError("RevisionError.22", name, className);
		}
		// An old constant must keep its value, and a new field with no ConstantValue gives null,
		// which equals also rejects; a field with no old value skips this.
		if (oldField.constantValue() != null && !oldField.constantValue().equals(newField.constantValue())) {
			throw new VerifierError("RevisionError.29", name, className);
		}
		if (sameVersion && newField.accessFlag != oldField.accessFlag) {
			throw new VerifierError("RevisionError.30", name, className);
		}
	}

	private static EfField findField(EfClass c, String name) {
		for (EfField f : c.fields) {
			if (f.name().equals(name)) {
				return f;
			}
		}
		return null;
	}

	private static EfMethod findMethod(EfClass c, EfMethod method) {
		for (EfMethod m : c.methods) {
			// Methods match by EfMethod.equals, whereas fields match by name alone.
			if (m.equals(method)) {
				return m;
			}
		}
		return null;
	}
}

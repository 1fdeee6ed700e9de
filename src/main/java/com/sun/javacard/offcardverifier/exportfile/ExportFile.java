package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * An export file: u4 magic 0x00FACADE, u1 minor, u1 major (format version), u2 constant pool
 * count, the pool, u2 index of this package, u1 class count, the classes. Reading checks that
 * every index names a constant of the right kind; verify checks the rest.
 */
public class ExportFile {
	static final int MAGIC = 0x00FACADE;

	/**
	 * The last file read of each package, by package name, for lookups into other packages.
	 */
	static Hashtable<String, ExportFile> packages = new Hashtable<String, ExportFile>();

	DataInputStream in;
	EfConstant[] constantPool;
	int thisPackage;
	public EfClass[] classes;
	private int minorVersion;
	private int majorVersion;

	/**
	 * I/O failures become VerifierErrors naming the file.
	 */
	public static ExportFile readFromFile(File file) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				return read(in);
			} finally {
				in.close();
			}
		} catch (StreamCorruptedException e) {
			throw new VerifierError("ExportFile.2", file);
		} catch (IOException e) {
			throw new VerifierError("ExportFile.1", file, e.toString());
		}
	}

	/**
	 * A wrong magic number gives a StreamCorruptedException.
	 */
	public static ExportFile read(DataInputStream in) throws IOException {
		ExportFile ef = new ExportFile();
		ef.in = in;
		if (in.readInt() != MAGIC) {
			throw new StreamCorruptedException();
		}
		ef.minorVersion = in.readUnsignedByte();
		ef.majorVersion = in.readUnsignedByte();
		ef.constantPool = new EfConstant[in.readUnsignedShort()];
		for (int i = 0; i < ef.constantPool.length; i++) {
			ef.constantPool[i] = EfConstant.read(ef, i);
		}
		for (int i = 0; i < ef.constantPool.length; i++) {
			ef.constantPool[i].check();
		}
		ef.thisPackage = in.readUnsignedShort();
		ef.checkIndex(ef.thisPackage, EfConstant.PACKAGE);
		ef.classes = new EfClass[in.readUnsignedByte()];
		for (int i = 0; i < ef.classes.length; i++) {
			ef.classes[i] = new EfClass(ef);
			ef.classes[i].read();
		}
		ef.in = null;
		packages.put(ef.thisName(), ef);
		return ef;
	}

	/**
	 * Throws unless index names a constant with this tag.
	 */
	EfConstant checkIndex(int index, int tag) {
		if (index >= constantPool.length) {
			throw new VerifierError("ExportFile.5", index);
		}
		if (constantPool[index].tag != tag) {
			throw new VerifierError("ExportFile.6", index, tag);
		}
		return constantPool[index];
	}

	void checkUtf8Index(int index) {
		checkIndex(index, EfConstant.UTF8);
	}

	String utf8(int index) {
		return ((EfConstant_Utf8) constantPool[index]).contents;
	}

	String className(int classrefIndex) {
		return ((EfConstant_Classref) constantPool[classrefIndex]).name();
	}

	private EfConstant_Package pkg() {
		return (EfConstant_Package) constantPool[thisPackage];
	}

	/**
	 * The package name in slash form.
	 */
	public String thisName() {
		return utf8(pkg().nameIndex);
	}

	public byte[] aid() {
		return pkg().aid;
	}

	/**
	 * The package version; fileMajorVersion and fileMinorVersion give the format version.
	 */
	public int majorVersion() {
		return pkg().major;
	}

	public int minorVersion() {
		return pkg().minor;
	}

	public int fileMajorVersion() {
		return majorVersion;
	}

	public int fileMinorVersion() {
		return minorVersion;
	}

	public EfClass findClassByName(String name) {
		for (EfClass c : classes) {
			if (c.thisName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	public EfClass findClassByToken(short token) {
		for (EfClass c : classes) {
			if (c.token == token) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Accepts format versions 2.1 and 2.2; ACC_LIBRARY (0x01) is the only package flag.
	 */
	public void verify() {
		if (majorVersion != 2 || minorVersion < 1 || minorVersion > 2) {
			throw new VerifierError("ExportFile.3", majorVersion, minorVersion);
		}
		if (!EfNames.validClassName(thisName())) {
			throw new VerifierError("ExportFile.7", thisName());
		}
		if (aid().length < 5 || aid().length > 16) {
			throw new VerifierError("ExportFile.8", aid().length);
		}
		if ((pkg().flags & ~1) != 0) {
			throw new VerifierError("ExportFile.9", pkg().flags);
		}
		HashSet<String> names = new HashSet<String>();
		BitSet tokens = new BitSet();
		for (EfClass c : classes) {
			c.verify(names, tokens);
		}
	}
}

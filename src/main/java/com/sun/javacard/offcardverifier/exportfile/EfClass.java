package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;

/**
 * An exported class or interface: u1 token, u2 flags, u2 name (Classref), u2 count and Classrefs
 * of all superclasses (nearest first), u1 count and Classrefs of all superinterfaces, then the
 * fields and the methods, each list after its u2 count.
 */
public class EfClass extends EfElement {
	public short token;
	public int accessFlag;
	int nameIndex;
	int[] supers;
	int[] interfaces;
	public EfField[] fields;
	public EfMethod[] methods;

	// public | final | interface | abstract | shareable | remote
	final static private int validFlags = 0x1e11;

	EfClass(ExportFile ef) {
		super(ef);
	}

	void read() throws IOException {
		token = (short) ef.in.readUnsignedByte();
		accessFlag = ef.in.readUnsignedShort();
		nameIndex = ef.in.readUnsignedShort();
		ef.checkIndex(nameIndex, EfConstant.CLASSREF);
		supers = readClassrefs(ef.in.readUnsignedShort());
		interfaces = readClassrefs(ef.in.readUnsignedByte());
		fields = new EfField[ef.in.readUnsignedShort()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new EfField(ef);
			fields[i].read();
		}
		methods = new EfMethod[ef.in.readUnsignedShort()];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = new EfMethod(ef, thisName());
			methods[i].read();
		}
	}

	private int[] readClassrefs(int count) throws IOException {
		int[] refs = new int[count];
		for (int i = 0; i < count; i++) {
			refs[i] = ef.in.readUnsignedShort();
			ef.checkIndex(refs[i], EfConstant.CLASSREF);
		}
		return refs;
	}

	public String thisName() {
		return ef.className(nameIndex);
	}

	public String superName(int i) {
		return ef.className(supers[i]);
	}

	public String[] superNames() {
		return names(supers);
	}

	public String[] interfaceNames() {
		return names(interfaces);
	}

	private String[] names(int[] refs) {
		String[] names = new String[refs.length];
		for (int i = 0; i < refs.length; i++) {
			names[i] = ef.className(refs[i]);
		}
		return names;
	}

	public boolean isInterface() {
		return (accessFlag & 0x200) != 0;
	}

	/**
	 * Static and instance fields have separate token spaces.
	 */
	public EfField getFieldForTokenAndFlag(int token, boolean isStatic) {
		for (EfField f : fields) {
			if (f.token == token && ((f.accessFlag & 8) != 0) == isStatic) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Static methods and constructors share one token space, virtual methods have another.
	 */
	public EfMethod getMethodForTokenAndFlag(int token, boolean isStaticOrInit) {
		for (EfMethod m : methods) {
			if (m.token == token && m.isStaticOrInit() == isStaticOrInit) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Looks through the superclasses, nearest first, in this file and in the files read for
	 * their packages; a superclass whose file was not read is skipped.
	 */
	public EfMethod getMethodFromSupers(int token, boolean isStaticOrInit) {
		for (int i = 0; i < supers.length; i++) {
			String name = superName(i);
			String pkg = name.substring(0, Math.max(name.lastIndexOf('/'), 0));
			ExportFile file = pkg.equals(ef.thisName()) ? ef : ExportFile.packages.get(pkg);
			EfClass c = file == null ? null : file.findClassByName(name);
			EfMethod m = c == null ? null : c.getMethodForTokenAndFlag(token, isStaticOrInit);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * names and tokens are shared by the caller across the file's classes. Any failure is
	 * rethrown as EfClass.1, naming this class.
	 */
	void verify(HashSet<String> names, BitSet tokens) {
		try {
			String name = thisName();
			if (!EfNames.validClassName(name) || !name.startsWith(ef.thisName() + "/")
				|| name.indexOf('/', ef.thisName().length() + 1) >= 0) {
				throw new VerifierError("EfClass.2");
			}
			if (!names.add(name)) {
				throw new VerifierError("EfClass.3");
			}
			if (tokens.get(token)) {
				throw new VerifierError("EfClass.4", token);
			}
			tokens.set(token);
			if ((accessFlag & ~validFlags) != 0) {
				throw new VerifierError("EfClass.5", accessFlag);
			}
			if ((accessFlag & 1) == 0) {
				throw new VerifierError("EfClass.6");
			}
			if (isInterface() && (accessFlag & 0x400) == 0) {
				throw new VerifierError("EfClass.7");
			}
			if ((accessFlag & 0x410) == 0x410) {
				throw new VerifierError("EfClass.8");
			}
			if (!isInterface() && supers.length == 0 && !name.equals("java/lang/Object")) {
				throw new VerifierError("EfClass.9");
			}
			HashSet<String> fieldNames = new HashSet<String>();
			BitSet staticTokens = new BitSet();
			BitSet instanceTokens = new BitSet();
			for (EfField f : fields) {
				f.verify(isInterface(), fieldNames, staticTokens, instanceTokens);
			}
			HashSet<EfMethod> seen = new HashSet<EfMethod>();
			BitSet staticOrInitTokens = new BitSet();
			BitSet virtualTokens = new BitSet();
			for (EfMethod m : methods) {
				m.verify(isInterface(), seen, staticOrInitTokens, virtualTokens);
			}
		} catch (VerifierError e) {
			throw new VerifierError("EfClass.1", thisName(), e.getMessage());
		}
	}
}

/*
 * Finds the shareable interfaces a converted package refers to and records each one's methods
 * under the interface name in si_methods. check() walks the constant pool and then every class:
 * superclass, superinterfaces, field types, method descriptors, method tables and, unless only the
 * exported surface is checked, bytecode and exception handlers. While scanning bytecode, it also
 * resolves field and method references to the superclass that declares the member and renames the
 * referenced constant to that class. getSIMethodsTable holds results only after check() has run,
 * while getExactProxies works from the package alone.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.basicstructure.ClassDefinition;
import com.sun.javacard.basicstructure.MethodDefinition;
import com.sun.javacard.converter.util.MethodDescriptor;
import com.sun.javacard.converter.util.Names;
import com.sun.javacard.exportfile.EfClass;
import com.sun.javacard.exportfile.EfMethod;
import com.sun.javacard.exportfile.ExportFileManager;
import com.sun.javacard.jcfile.JcClass;
import com.sun.javacard.jcfile.JcException;
import com.sun.javacard.jcfile.JcField;
import com.sun.javacard.jcfile.JcImplementedInterfaceInfo;
import com.sun.javacard.jcfile.JcMethod;
import com.sun.javacard.jcfile.JcPackage;
import com.sun.javacard.jcfile.constants.JcConstant;
import com.sun.javacard.jcfile.constants.JcConstantClassRef;
import com.sun.javacard.jcfile.constants.JcConstantFieldRef;
import com.sun.javacard.jcfile.constants.JcConstantMethodRef;
import com.sun.javacard.jcfile.constants.JcConstantSuperMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstrClassRef;
import com.sun.javacard.jcfile.instructions.JcInstrFieldRef;
import com.sun.javacard.jcfile.instructions.JcInstrMethodRef;
import com.sun.javacard.jcfile.instructions.JcInstruction;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class ReferenceSIChecker {

	private JcPackage									jc_package;
	private String										package_name;
	private ExportFileManager							ex_manager;
	/**
	 * When true, only public classes and their public or protected members are scanned, public
	 * superinterfaces replace the full list, and bytecode and exception tables are skipped.
	 */
	private boolean										check_export_only;
	/**
	 * Maps a shareable interface name to its method definitions. A name is added once, and later
	 * references to it are not re-examined.
	 */
	private Hashtable<String, MethodDefinition[]>		si_methods;

	public ReferenceSIChecker(JcPackage package_l, ExportFileManager emanager,
			boolean exonly) {
		jc_package = package_l;
		package_name = package_l.getPackageName();
		ex_manager = emanager;
		check_export_only = exonly;
		si_methods = new Hashtable<String, MethodDefinition[]>();
	}

	public void check() throws Exception {
		getFromConstantPool(jc_package.getConstantPool().getConstants());
		JcClass[] classes = jc_package.getClasses();
		for (JcClass c : classes) {
			checkClass(c);
		}
	}

	/**
	 * For each non-interface shareable class, maps each implemented interface that is a shareable
	 * type declared in this package to the methods the implementing class records for it. Classes
	 * with no such interface get no table, so vector positions do not follow the class list.
	 */
	public Vector<Hashtable<String, MethodDefinition[]>> getExactProxies() {
		Vector vec = new Vector();
		for (JcClass cls : jc_package.getClasses()) {
			Hashtable table = new Hashtable();
			if (cls.isShareableType()) {
				if (!cls.isInterfaceType()) {
					for (JcImplementedInterfaceInfo info : cls
							.getImplementedInterfaceInfos()) {
						String name = info.getInterfaceName();
						if (isShareableInterface(name)) {
							table.put(name, info.getInterfaceMethods());
						}
					}
				}
			}
			if (table.size() > 0) {
				vec.addElement(table);
			}
		}
		return vec;
	}

	/**
	 * Only classes of this package are searched, so an external name returns false.
	 */
	private boolean isShareableInterface(String name) {
		for (JcClass cls : jc_package.getClasses()) {
			if (name.equals(cls.getClassName())) {
				return cls.isShareableType();
			}
		}
		return false;
	}
	
	public Hashtable<String, MethodDefinition[]> getSIMethodsTable() {
		return si_methods;
	}

	public String getPackageName() {
		return package_name;
	}

	/**
	 * Class refs contribute directly, method refs through the class types in their descriptors,
	 * and field refs through the field's type. Other constants are ignored.
	 */
	private void getFromConstantPool(JcConstant [] pool) throws Exception {
		if (pool.length == 0){
			return;
		}
			for (int i=0; i < pool.length; i++) {
				JcConstant cons = pool[i];
				if (cons instanceof JcConstantClassRef) {
					JcConstantClassRef clsref = (JcConstantClassRef) cons;
					getFromClassRef(clsref.getClassName());
				} else if (cons instanceof JcConstantMethodRef) {
					JcConstantMethodRef mref = (JcConstantMethodRef) cons;
					getFromMethodRef(mref.getDescriptor());
				} else if (cons instanceof JcConstantFieldRef) {
					JcConstantFieldRef fref = (JcConstantFieldRef) cons;
					getFromClassRef(Names.getClassNameFromDescriptor(fref
							.getDescriptor()));
				}
			}
	}

	/**
	 * Each parameter type and the return type go to getFromClassRef, which ignores null names.
	 */
	private void getFromMethodRef(String descriptor) throws Exception {
		String[] param_desc = MethodDescriptor.getParamDescriptors(descriptor);
		for (String d : param_desc) {
			getFromClassRef(Names.getClassNameFromDescriptor(d));
		}
		String ret_desc = MethodDescriptor.getReturnDescriptor(descriptor);
		getFromClassRef(Names.getClassNameFromDescriptor(ret_desc));
	}

	/**
	 * Records a class only if it is an interface whose returned superinterfaces include
	 * javacard/framework/Shareable. In this package it must also be public, and export-only mode
	 * consults public superinterfaces only. Classes from other packages are looked up through the
	 * export file manager.
	 */
	private void getFromClassRef(String classname) throws Exception {
		if (classname == null) {
			return;
		}
		if (thisPackage(classname)) {
			JcClass cls = jc_package.getClass(classname);
			if (cls.isPublic() && cls.isInterfaceType()) {
				if (!si_methods.containsKey(classname)) {
					String[] superinterfaces = null;
					if (check_export_only)
						superinterfaces = cls.getPublicSuperInterfaces();
					else
						superinterfaces = cls.getSuperInterfaces();
					Vector vec = new Vector(Arrays.asList(superinterfaces));
					if (vec.contains("javacard/framework/Shareable")) {
						si_methods.put(classname, cls.getMethods());
					}
				}
			}
		} else {
			EfClass cls = ex_manager.getClass(classname);
			if (cls.isInterfaceType()) {
				if (!si_methods.containsKey(classname)) {
					String[] iclasses = cls.getInterfaceNames();
					Vector vec = new Vector(Arrays.asList(iclasses));
					if (vec.contains("javacard/framework/Shareable")) {
						si_methods.put(classname, cls.getMethods());
					}
				}
			}
		}
	}

	/**
	 * Compares the package part extracted by Names.getPackageName exactly against this package's
	 * name.
	 */
	private boolean thisPackage(String name) {
		String pname = Names.getPackageName(name);
		if (package_name.equals(pname)) {
			return true;
		}
		return false;
	}

	private void checkSuperInterfaces(JcClass c) throws Exception {
		String[] superinterfaces;
		if (check_export_only) {
			superinterfaces = c.getPublicSuperInterfaces();
		} else {
			superinterfaces = c.getSuperInterfaces();
		}
		for (String s : superinterfaces) {
			getFromClassRef(s);
		}
	}

	/**
	 * In export-only mode a non-public class is skipped altogether. Both method tables are scanned
	 * without an access check, so their signatures contribute even when the per-method filter
	 * above skips a method.
	 */
	private void checkClass(JcClass c) throws Exception {
		int flags = c.getAccessFlags();
		if (!check_export_only
				|| (check_export_only && Modifier.isPublic(flags))) {
			getFromClassRef(c.getSuperClassName());
			checkSuperInterfaces(c);
			// referenced classes in fields:
			JcField[] fields = c.getFields();
			for (JcField f : fields) {
				flags = f.getAccessFlags();
				if (!check_export_only
						|| (check_export_only
								&& (Modifier.isPublic(flags) || Modifier
										.isProtected(flags)))) {
					getFromClassRef(Names.getClassNameFromDescriptor(f
							.getFieldDescriptor()));
				}
			}
			// referenced classes in methods:
			JcMethod[] methods = c.getMethods();
			for (JcMethod m : methods) {
				flags = m.getAccessFlags();
				if (!check_export_only
						|| (check_export_only
								&& (Modifier.isPublic(flags) || Modifier
										.isProtected(flags)))) {
					getFromMethodRef(m.getMethodDescriptor());
				}
				// Method bodies and handler types, which can also rename constant-pool entries,
				// are examined only in full mode.
				if (!check_export_only) {
					checkBytecode(c, m);
					checkExceptionTable(c, m);
				}
			}
			MethodDefinition[] defs = c.getPublicMethodTable().getMethods();
			for (MethodDefinition d : defs) {
				getFromMethodRef(d.getMethodDescriptor());
			}
			defs = c.getPackageMethodTable().getMethods();
			for (MethodDefinition d : defs) {
				getFromMethodRef(d.getMethodDescriptor());
			}
		}
	}

	private void checkExceptionTable(JcClass c, JcMethod m) throws Exception {
		JcException[] exc = m.getExceptions();
		for (JcException e : exc) {
			String type = e.getCatchTypeClassRef().getClassName();
			// 'finally' is fake class name in exception handler table
			if (!type.equals("finally")){
				getFromClassRef(type);
			}
			
		}
	}

	/**
	 * Walks the instruction chain until getNextInstr returns null. A non-null result from
	 * checkField or checkMethod means the member is declared in a superclass, and the reference
	 * constant is renamed to that class.
	 */
	private void checkBytecode(JcClass cls, JcMethod m) throws Exception {
		JcInstruction instr = m.getCode();
		while (instr != null) {
			int lineno = instr.getSourceLineNumber();
			if (instr instanceof JcInstrClassRef) {
				JcInstrClassRef ref = (JcInstrClassRef) instr;
				JcConstantClassRef cref = ref.getClassRef();
				if (cref != null) {
					getFromClassRef(cref.getClassName());
				}
			}
			if (instr instanceof JcInstrFieldRef) {
				JcInstrFieldRef ref = (JcInstrFieldRef) instr;
				JcConstantFieldRef fref = ref.getFieldRef();
				String cname = fref.getClassName();
				String fname = fref.getFieldName();
				String fdesc = fref.getDescriptor();
				// check field reference and correct field cp index
				// which points to the proper class
				String declaringClass = checkField(cls, cname, fname, fdesc, lineno);
				if (declaringClass != null) {
					fref.setClassName(declaringClass);
				}
				getFromClassRef(Names.getClassNameFromDescriptor(fdesc));
			}
			if (instr instanceof JcInstrMethodRef) {
				JcInstrMethodRef ref = (JcInstrMethodRef) instr;
				JcConstantMethodRef mref = ref.getMethodRef();
				String cname = mref.getClassName();
				String mname = mref.getMethodName();
				String mdesc = mref.getDescriptor();
				// Super method references are neither resolved nor scanned for descriptor types.
				if (!(mref instanceof JcConstantSuperMethodRef)) {
					// check if it's really defined in `classname'
					String declaringClass = checkMethod(cls, cname, mname, mdesc,
							lineno);
					if (declaringClass != null) {
						mref.setClassName(declaringClass);
					}
					getFromMethodRef(mdesc);
				}
			}
			instr = instr.getNextInstr();
		}
	}

	/**
	 * True when an entry with the same name and descriptor appears in the public or package method
	 * table.
	 */
	private boolean checkMethodTable(JcClass c, String mname, String desc) {
		MethodDefinition [] defs = c.getPublicMethodTable().getMethods();
		for (MethodDefinition def : defs){
			if (def.getMethodName().equals(mname)){
				if (def.getMethodDescriptor().equals(desc)){
					return true;
				}
			}
		}
		defs = c.getPackageMethodTable().getMethods();
		for (MethodDefinition def : defs){
			if (def.getMethodName().equals(mname)){
				if (def.getMethodDescriptor().equals(desc)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the superclass that declares an inherited method. It returns null when the named
	 * class declares the method, the class is unknown, the name is external, or no declaring class
	 * is found. For example, if B extends A in this package, A declares m()V and the reference is
	 * B.m()V, B has no m()V, so the walk goes from B to A. A.getMethod matches and "A" is
	 * returned. In the method-table branch, the walk stops at the first superclass from another
	 * package and returns it only when its export file declares the method.
	 */
	private String checkMethod(JcClass current, String name, String mname,
			String desc, int lineno) throws Exception {
		JcMethod rm = null;
		EfMethod em = null;
		String rclassname = null;
		String classname = name;
		if (thisPackage(classname)) {
			JcClass cls = jc_package.getClass(classname);
			if (cls == null) {
				return rclassname;
			}
			// within package
			if (jc_package.getMethod(classname, mname, desc) != null) {
				return rclassname;
			} else {
				// not in current class, check method tables
				if (checkMethodTable(cls,mname,desc)){
					// class of invoked method is in method_table,
					// it means that it's public or package method
					rclassname = cls.getClassName();
					ClassDefinition def;
					do {
						if (thisPackage(rclassname)) {
							def = jc_package.getClass(rclassname);
						} else {
							def = ex_manager.getClass(rclassname);
						}
						rclassname = def.getSuperClassName();
						if (rclassname == null) {
							break;
						} else {
							if (!thisPackage(rclassname)) {
								em = ex_manager.getClass(rclassname).getMethod(mname, desc);
								if (em != null) {
									getFromMethodRef(em.getMethodDescriptor());
									return rclassname;
								} else {
									return null;
								}
							} else {
								cls = jc_package.getClass(rclassname);
								rm = cls.getMethod(mname, desc);
								if (rm != null) {
									getFromMethodRef(rm.getMethodDescriptor());
									return rclassname;
								}
							}
						}
					} while (true);
				} else {
					// For a method missing from both tables, the walk runs only for classes. It
					// crosses into export files until a declaring superclass is found or the chain
					// ends with null, while interfaces skip it and return null.
					if (!Modifier.isInterface(cls.getAccessFlags())) {
						/**
						 * not public or package method and not in `this_class',
						 * so the method must be defined in superclass
						 */
						rclassname = cls.getClassName();
						do {
							if (thisPackage(rclassname)) {
								cls = jc_package.getClass(rclassname);
								rclassname = cls.getSuperClassName();
							} else {
								EfClass ecls = ex_manager.getClass(rclassname);
								rclassname = ecls.getSuperClassName(ex_manager);
							}
							if (rclassname == null) {
								return rclassname;
							} else {
								// check non symolic references to outside
								// the domain
								if (!thisPackage(rclassname)) {
									EfClass ecls = ex_manager.getClass(rclassname);
									em = ecls.getMethod(mname, desc);
									if (em != null) {
										getFromMethodRef(em
												.getMethodDescriptor());
										return rclassname;
									}
								} else {
									cls = jc_package.getClass(rclassname);
									rm = cls.getMethod(mname, desc);
									if (rm != null) {
										getFromMethodRef(rm
												.getMethodDescriptor());
										return rclassname;
									}
								}
							}
						} while (true);
					}
				}
			}
		} else {
			// external package
			EfClass ecls = ex_manager.getClass(classname);
			// References into other packages are never renamed; only the descriptor types of a
			// method found there are scanned.
			if (ecls != null) {
				em = ex_manager.getMethod(classname, mname, desc);
				if (em != null) {
					getFromMethodRef(em.getMethodDescriptor());
				}
			}
		}
		return rclassname;
	}

	/**
	 * Mirrors checkMethod for fields. It returns null when the named class declares the field or
	 * it cannot be located, and otherwise the declaring superclass. The walk follows in-package
	 * superclasses. At the first superclass from another package, it checks that class and then
	 * the names from getSuperClassNames in order, and stops there either way.
	 */
	private String checkField(JcClass current, String name, String fname,
			String desc, int lineno) throws Exception {
		String rclassname = null;
		String classname = name;
		if (thisPackage(classname)) {
			JcClass cls = jc_package.getClass(classname);
			if (cls == null) {
				return rclassname;
			}
			if (jc_package.getField(classname, fname, desc) != null) {
				return rclassname;
			} else {
				boolean stop = false;
				rclassname = cls.getClassName();
				while (!stop) {
					cls = jc_package.getClass(rclassname);
					if (cls != null) {
						rclassname = cls.getSuperClassName();
						// check symbolic references inside the domain
						if (thisPackage(rclassname)) {
							classname = rclassname;
							if (jc_package.getField(classname, fname, desc) != null) {
								getFromClassRef(Names
										.getClassNameFromDescriptor(desc));
								stop = true;
								rclassname = classname;
							}
						} else {
							// check non symolic references to outside
							// the domain
							classname = rclassname;
							EfClass ec = ex_manager.getClass(classname);
							if (ec.getField(fname, desc) != null) {
								stop = true;
								rclassname = classname;
							} else {
								// When the first external superclass lacks the field, its listed
								// superclasses are tried in order and the first declaring one is
								// returned.
								String[] supers = ec.getSuperClassNames();
								boolean found = false;
								for (int i = 0; !found && i < supers.length; i++) {
									ec = ex_manager.getClass(supers[i]);
									if (ec.getField(fname, desc) != null) {
										getFromClassRef(Names.getClassNameFromDescriptor(desc));
										found = true;
										stop = true;
										rclassname = supers[i];
									}
								}
								if (!found) {
									stop = true;
									rclassname = null;
								}
							}
						}
					} else {
						stop = true;
						rclassname = null;
					}
				}
			}
		} else {
			// external package
			EfClass ecls = ex_manager.getClass(classname);
			// An external reference always returns null. The field's type is scanned only when the
			// export file manager finds the field.
			if (ecls == null) {
				rclassname = null;
			} else {
				if (ex_manager.getField(classname, fname, desc) != null) {
					getFromClassRef(Names.getClassNameFromDescriptor(desc));
				}
			}
		}
		return rclassname;
	}
}

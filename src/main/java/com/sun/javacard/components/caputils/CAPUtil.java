/*
 * Static helpers that name CAP-file items and build type descriptor strings while class files are
 * rebuilt from a CAP. Class names come from export files or from a generated three-letter name in
 * the package. Field and method names come from the export class entry for their token; instance
 * methods are then searched through implemented interfaces, superclasses and interfaces of this
 * package, and last a name is built from token and descriptor offset. Every cache, the name
 * counter and the exportedNamesOnly flag are static, so names stay consistent across all classes
 * of one run.
 */
package com.sun.javacard.components.caputils;

import com.sun.javacard.offcardverifier.Cap;
import com.sun.javacard.offcardverifier.ClassDescriptor;
import com.sun.javacard.offcardverifier.ClassInfo;
import com.sun.javacard.offcardverifier.Classref;
import com.sun.javacard.offcardverifier.FieldDescriptor;
import com.sun.javacard.offcardverifier.ImplementedInterface;
import com.sun.javacard.offcardverifier.MethodDescriptor;
import com.sun.javacard.offcardverifier.Safeptr;
import com.sun.javacard.offcardverifier.VerifierError;
import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;

import java.util.Hashtable;
import java.util.Vector;

public class CAPUtil {
    
    /** The explicit initialization method name. */
    final static String initMethodName = "<init>";
    
    /** Counter for generated names. */
    static int genRefNameCount = 0;
    
    /** Names by ref index. */
    static Hashtable<Integer, String> refNames = new Hashtable<Integer, String>();
    /**
     * Method descriptor strings cached by type descriptor offset.
     */
    static Hashtable<Integer, String> classMethodDescriptors =  new Hashtable<Integer, String>();
    /**
     * Instance method names, stored once a name is resolved and consulted before any search in
     * getClassMethodName.
     */
    static Hashtable<MethodNameTableKey, String> instanceMethodNamesByToken = new Hashtable<MethodNameTableKey, String>();
    /** Set while an interface method looks for the export file names of its implementing methods. */
    static boolean exportedNamesOnly = false;
    
    
    /** 
     * Returns the exported class name for a ref index, or a generated
     * three-letter name inside the current package.
     * @param index index for which to get a name 
     * @return class name 
     */ 
    public static String getRefName(int index) {
        // Cached per index, so a generated name is made once per ref and the counter moves only on
        // a cache miss.
        String result = refNames.get(new Integer(index));

        if (result == null) {
            // A class found in an export file keeps its exported name.
            EfClass ref_class = Classref.checkExportedAndReturnExportClass(index);
            if (ref_class != null){
                result = ref_class.thisName();
            }
            else{
                result = getConstructedRefName(index);
            }
            refNames.put(new Integer(index), result);
        }
        return result;
    }

    /**
     * The three letters are the base-26 digits of the counter, lowest first, each offset by 65
     * ('A'): count 0 gives "AAA", 1 gives "BAA", and 27 gives digits 1, 1, 0 and so "BBA".
     */
    private static String getConstructedRefName(int index) {

        String result = null;
        // create new Ref name
        byte[] newName = new byte[3];

        newName[0] = (byte) (getCharOffset(genRefNameCount, 1) + 65);
        newName[1] = (byte) (getCharOffset(genRefNameCount, 2) + 65);
        newName[2] = (byte) (getCharOffset(genRefNameCount, 3) + 65);

        try{
            result = new String(newName, "US-ASCII");
        }catch (Exception e){
            System.out.println("Unexpected character encoding exception");
            System.exit(1);
        }

        genRefNameCount++;

        // Prefixing CapProcessor.pkgName, which CapProcessor's constructor sets, makes a full
        // slash-separated name; CapProcessor later takes the part after the last slash as the
        // class file name.
        return CapProcessor.pkgName + "/" + result;
    }

    /**
     * Uses the export class field with the same token and static bit when one exists; a token of
     * 255 or a missing export class goes straight to a constructed name.
     */
    public static String getClassFieldName(FieldDescriptor fieldDescriptor, EfClass efClass){
            int token = fieldDescriptor.token();
            if ((efClass != null) && (token != 255)) {
                EfField ef_field = efClass.getFieldForTokenAndFlag(token, (fieldDescriptor.flags() & 0x8) != 0);
                if (ef_field != null) {
                    return ef_field.name();
                }
            }
            return getConstructedFieldName(fieldDescriptor);
    }

    /**
     * Sources in order: constructors are always <init> and the applet's install method is install;
     * then the export class entry for the token; then, for instance methods, the searches below;
     * last a constructed name. While exportedNamesOnly is set, that last step is skipped and null
     * is returned when no export name exists.
     */
    public static String getClassMethodName(ClassDescriptor fullClazzDescriptor, MethodDescriptor methodDescriptor, boolean isStatic, boolean isConstructor, EfClass efClass){
        int token = 0;
        if (isConstructor) {
            return new String(initMethodName);
        }

        if (Cap.Applet != null && Cap.Applet.isInstallMethod(methodDescriptor)) {
            return "install";
        }

        String  methodName = null;
        token = methodDescriptor.token();
        if ((efClass != null) && (token != 255)) {
            // isConstructor is false by this point, so only the static bit is passed.
            EfMethod ef_method = efClass.getMethodForTokenAndFlag(token, isStatic | isConstructor);
            if (ef_method != null) {
                return ef_method.name();
            }
        }

        // Instance methods are looked up in the token cache first, then in exported implemented
        // interfaces, then in the superclass chain, and then take the name of the method of a not
        // exported interface of this package that they implement.
        if (!isStatic && !isConstructor) {

            token = methodDescriptor.token();
            if (token != 255){
                methodName = instanceMethodNamesByToken.get(new MethodNameTableKey(fullClazzDescriptor, methodDescriptor));
            }
            
            if (methodName == null) {
                // Finds the class that holds the method's code by its offset; when none does, only
                // a class passed in with flag 0x40 gets a name here, from getInterfaceMethodName.
                ClassDescriptor caz  = ClassDescriptor.getClassDescForMethodLoc(methodDescriptor.methodOffset());
                if(caz != null){
                    methodName = getMethodNameFromImplementedInterfaces(caz, token);
                    if (methodName == null) {
                        // need to look for instance methods located in superclasss's
                        int thisClassRef = caz.thisClass();
                        ClassInfo ci = Cap.Class.infoOfs(thisClassRef);
                        int superClazz = ci.superclass();
                        EfClass superEfClass;
                        // Superclass 0xFFFF ends the chain, and so does an external superclass.
                        // A superclass of this package that declares the token gives the name of
                        // the method it declares; an exported superclass whose export entry, or
                        // its supers', defines the token gives that name. Otherwise the walk goes
                        // on up the superclasses of this package.
                        while(superClazz != 0xFFFF){
                            superEfClass = Classref.checkExportedAndReturnExportClass(superClazz);
                            ClassDescriptor scd = Classref.isExternal(superClazz) ? null : ClassDescriptor.find(superClazz);
                            // A method the superclass itself declares is named by a recursive
                            // call, so an override takes the name chosen for the method it
                            // overrides.
                            MethodDescriptor smd = (scd == null || token == 255) ? null : getVirtualMethod(scd, token);
                            if (smd != null) {
                                methodName = getClassMethodName(scd, smd, false, false, superEfClass);
                            }
                            if (methodName != null) {
                                break;
                            }
                            if (superEfClass != null) {
                                EfMethod ef_method = superEfClass.getMethodForTokenAndFlag(token, false);
                                if (ef_method == null) {
                                    ef_method = superEfClass.getMethodFromSupers(token, false);
                                }
                                if (ef_method != null) {
                                    methodName = ef_method.name();
                                    break;
                                }
                            }
                            if(!Classref.isExternal(superClazz)){
                                ci = Cap.Class.infoOfs(superClazz);
                                superClazz = ci.superclass();
                            }
                            else {
                                break;
                            }
                        }
                    }
                    // Guarded because getInterfaceMethodName sets exportedNamesOnly and calls back
                    // into this method; without the guard that call could re-enter
                    // getInterfaceMethodName through getImplementedInterfaceMethodName.
                    if (methodName == null && !exportedNamesOnly) {
                        methodName = getImplementedInterfaceMethodName(caz, token);
                    }
                }
                else if ((fullClazzDescriptor.flags() & 0x40) != 0) {
                    methodName = getInterfaceMethodName(fullClazzDescriptor, methodDescriptor);
                }
                // Caches the result so later lookups for this method skip the search.
                if ((methodName != null) && (token != 255)) {
                    MethodNameTableKey mntk = new MethodNameTableKey(methodDescriptor);
                    instanceMethodNamesByToken.put(mntk, methodName);
                }

            }
        }

        if (methodName == null && !exportedNamesOnly) {
            methodName = getConstructedMethodName(methodDescriptor);
            // Only instance methods with a token other than 255 are cached; static names are
            // rebuilt each time, which gives the same string.
            if ((!isStatic)&&(!isConstructor)&&(token != 255)) {
                MethodNameTableKey mntk = new MethodNameTableKey(methodDescriptor);
                instanceMethodNamesByToken.put(mntk, methodName);
            }
        }
        return methodName;
    }

    /**
     * Walks the implemented-interface records in step with interfaceRef(i); for an exported
     * interface, the entry j whose indexMethod equals the class token gives the export method with
     * token j. For example, if indexMethod(2) is 5 and token is 5, the name is that of the
     * interface's export method with token 2.
     */
    private static String getMethodNameFromImplementedInterfaces(ClassDescriptor cdr, int token) {
        String methodName = null;
        int thisRef = 0;
        ClassInfo ci = null;
        int countOfInterfaces = cdr.interfaceCount();
        thisRef = cdr.thisClass();
        ci = Cap.Class.infoOfs(thisRef);
        EfClass ef_interface = null;
        if (countOfInterfaces == 0) {
            return null;
        }
        ImplementedInterface ii = ci.firstImplementedInterface();
        for (int i=0; i<countOfInterfaces; i++) {
            ef_interface = Classref.checkExportedAndReturnExportClass(cdr.interfaceRef(i));
            if (ef_interface != null) {
                EfMethod ef_method_tmp;
                int countOfMethods = ii.count();
                for (int j=0; j<countOfMethods; j++) {
                    if (ii.indexMethod(j) == token) {
                        ef_method_tmp = ef_interface.getMethodForTokenAndFlag(j, false);
                        if (ef_method_tmp != null)
                            methodName = ef_method_tmp.name();
                        if (methodName!=null)
                            break;
                    }
                }
                if (methodName != null) {
                    break;
                }
                else {
                    ii.next();
                }
            }
            else {
                // Interfaces without an export entry also advance the record, keeping it aligned
                // with interfaceRef(i).
                ii.next();
            }
        }
        return methodName;
    }

    /**
     * Covers only interfaces of this package, where find returns a descriptor. It maps each
     * interface method's token through indexMethod to a class token, and the first that equals
     * token is named by getInterfaceMethodName. The for update advances the record even for
     * interfaces that are skipped.
     */
    private static String getImplementedInterfaceMethodName(ClassDescriptor cdr, int token) {
        ImplementedInterface ii = Cap.Class.infoOfs(cdr.thisClass()).firstImplementedInterface();
        for (int i = 0; i < cdr.interfaceCount(); i++, ii.next()) {
            ClassDescriptor icd = ClassDescriptor.find(cdr.interfaceRef(i));
            for (int j = 0; icd != null && j < icd.methodCount(); j++) {
                if (ii.indexMethod(icd.method(j).token()) == token) {
                    return getInterfaceMethodName(icd, icd.method(j));
                }
            }
        }
        return null;
    }

    /**
     * The name of a method of a not exported interface of this package: the export file name of
     * the method that implements it, declared by the implementing class or inherited, else the
     * generated name of the topmost inherited method of this package, which its overrides share,
     * else its own generated name.
     */
    private static String getInterfaceMethodName(ClassDescriptor icd, MethodDescriptor imd) {
        String methodName = null;
        MethodDescriptor inherited = null;
        // While set, getClassMethodName returns export names or null: it neither builds a name nor
        // searches interfaces again.
        exportedNamesOnly = true;
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        // Every class of the package without flag 0x40 is checked, so any class implementing icd
        // can supply the name, not only the one whose lookup led here.
        for (int c = 0; c < Cap.Descriptor.classCount(); c++, cd.next()) {
            if ((cd.flags() & 0x40) != 0) {
                continue;
            }
            ImplementedInterface ii = Cap.Class.infoOfs(cd.thisClass()).firstImplementedInterface();
            for (int i = 0; i < cd.interfaceCount(); i++, ii.next()) {
                // The class's own token for imd when this class lists icd; -1 skips the walk
                // below.
                int token = (cd.interfaceRef(i) == icd.thisClass()) ? ii.indexMethod(imd.token()) : -1;
                // the class and its superclasses, up to the first one of another package
                for (int ref = cd.thisClass(); methodName == null && token != -1 && ref != 0xFFFF;
                        ref = Cap.Class.infoOfs(ref).superclass()) {
                    // The first class of another package ends the walk: its export entry, or the
                    // entries of its supers, give the name if there is one.
                    if (Classref.isExternal(ref)) {
                        EfClass ec = Classref.checkExportedAndReturnExportClass(ref);
                        EfMethod em = (ec == null) ? null : ec.getMethodForTokenAndFlag(token, false);
                        em = (em != null || ec == null) ? em : ec.getMethodFromSupers(token, false);
                        methodName = (em == null) ? null : em.name();
                        break;
                    }
                    ClassDescriptor dc = ClassDescriptor.find(ref);
                    MethodDescriptor md = getVirtualMethod(dc, token);
                    if (md != null) {
                        methodName = getClassMethodName(dc, md, false, false, Classref.checkExportedAndReturnExportClass(ref));
                        // Remembers a match declared by a superclass rather than by cd itself;
                        // since the walk keeps climbing while no name is found, the last one kept
                        // is the highest match.
                        inherited = (ref != cd.thisClass()) ? md : inherited;
                    }
                }
            }
        }
        // Cleared before returning so later getClassMethodName calls build names again.
        exportedNamesOnly = false;
        // Using the inherited method's constructed name, such as method_token3_descoff5, gives the
        // interface method the same name as the superclass method that implements it.
        return (methodName != null) ? methodName : getConstructedMethodName((inherited != null) ? inherited : imd);
    }

    /** The virtual method, neither static nor a constructor, that dc declares with this token, or null. */
    private static MethodDescriptor getVirtualMethod(ClassDescriptor dc, int token) {
        for (int j = 0; j < dc.methodCount(); j++) {
            // The first matching method in declaration order wins.
            if (token == dc.method(j).token() && (dc.method(j).flags() & 0x88) == 0) {
                return dc.method(j);
            }
        }
        return null;
    }

    /** Get a name for the field based on field-ref token, descriptor offset,
     * etc.
     * @param f field descriptor
     * @return string with generated name (unique with reference to field)
     */
    private static String getConstructedFieldName(FieldDescriptor f) {
        String result;
        boolean staticFlag = (f.flags() & 0x8) == 0x8;

        // e.g. make name "field_token3_descoff5", "sfield_token25_descoff706_staticref23"
        String fieldStr = (staticFlag)?"sfield":"field";
        result = fieldStr + "_token" + f.token();
        result += "_descoff" + f.getDescOffset();
        if (staticFlag) {
            result += "_staticref" + f.staticRef();
        }
        return result;
    }

    private static String getConstructedMethodName(MethodDescriptor m) {
        String result;
        boolean staticFlag = (m.flags() & 0x8) == 0x8;

        // e.g. make name "method_token3_descoff5", "smethod_token25_descoff706_moffset23"
        String methodStr = (staticFlag)?"smethod":"method";
        result = methodStr + "_token" + m.token();
        result += "_descoff" + m.getDescOffset();
        if (staticFlag) {
            result += "_moffset" + m.methodOffset();
        }
        return result;
    }

    public static String getFieldDescrStr(short fType) {
        // Check for simple types
        if ((short)(fType & 0x8000) == (short)0x8000) {
            switch ((short)(fType & 0x7fff)) {
                case 2:
                    return "Z";
                case 3:
                    return "B";
                case 4:
                    return "S";
                case 5:
                    return "I";
                default:
                    throw new VerifierError("Invalid type descriptor");
            }
        }

        // get array type stuff
        Vector<String> fTypes = getTypeDescrStr(fType);
        if (fTypes.size() == 0 || fTypes.size() > 1) throw new VerifierError("Invalid type descriptor");
        return fTypes.elementAt(0);
    }

    /**
     * Get the method descriptor string stored in the type descriptor component
     */
    public static String getMethodDescriptorString(int mType) {
        // Built once per offset: every decoded type but the last is a parameter and the last is
        // the return type, so types B, S, V give "(BS)V".
        String result = classMethodDescriptors.get(new Integer(mType));
        if(result == null){
            Vector<String> types = getTypeDescrStr((short)mType);
            int typeCnt = types.size();

            StringBuffer sb = new StringBuffer();
            sb.append("(");
            for(int i=0; i<typeCnt-1; i++)sb.append(types.elementAt(i));
            sb.append(")" + types.elementAt(typeCnt-1)); // append return type
            result = sb.toString();
            classMethodDescriptors.put(new Integer(mType), result);
        }
        return result;
    }

    private static Vector<String> getTypeDescrStr(short fType) {
        Vector<String> result = new Vector<String>();
        Safeptr typeDescr = Cap.TypeDescr.at(fType);

        // Byte 0 holds the number of type nibbles; they start at nibble index 2, just past that
        // byte, so the loop ends at that count plus 2.
        int fTypeSize = typeDescr.u1(0);
        int fc = 2;

        while (fc < (fTypeSize + 2)) {
            StringBuffer res = new StringBuffer();
            int nibble = typeDescr.nibble(fc);
            // Codes 1 to 5 give V and the primitives, 10 to 13 the primitive arrays, 6 a class
            // reference and 14 an array of one. A reference takes the next four nibbles as a
            // 16-bit ref index, and those nibbles count toward the size.
            switch (nibble) {
                case 1:
                    result.add("V");
                    break;
                case 14:
                    res.append("[");
                // Code 14 falls through here, so an array of references comes out as [L, the class
                // name and a semicolon.
                case 6:
                    res.append("L");
                    // Nibbles 0, 0, 1, 2 give 0x00, shifted to 0x0000, then 0x0012, so ref 18 is
                    // named by getRefName.
                    int cr = (typeDescr.nibble(++fc) << 4) | (typeDescr.nibble(++fc));
                    cr = cr << 8;
                    cr = cr | (typeDescr.nibble(++fc) << 4) | (typeDescr.nibble(++fc));
                    res.append(getRefName(cr) + ";");
                    result.add(res.toString());
                    break;
                case 10:
                    result.add("[Z");
                    break;
                case 11:
                    result.add("[B");
                    break;
                case 12:
                    result.add("[S");
                    break;
                case 13:
                    result.add("[I");
                    break;
                case 2:
                    result.add("Z");
                    break;
                case 3:
                    result.add("B");
                    break;
                case 4:
                    result.add("S");
                    break;
                case 5:
                    result.add("I");
                    break;
                default:
                    throw new VerifierError("Invalid type descriptor for field");
            }
            fc++;
        }
        return result;
    }

    /**
     * Returns the base-26 digit of num at the given 1-based position
     */
    private static byte getCharOffset(int num, int digits) {
        int digit = 0;
        for (int i = 0; i < digits; i++) {
            // For num 27: position 1 gives 27 % 26 = 1, position 2 gives (27 - 1) / 26 = 1, and
            // position 3 gives 0.
            digit = num % 26;
            num = (num - digit) / 26;
        }
        return (byte) digit;
    }
}

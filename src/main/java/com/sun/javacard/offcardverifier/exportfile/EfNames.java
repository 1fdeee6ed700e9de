package com.sun.javacard.offcardverifier.exportfile;

/**
 * Checks and pretty forms of the names and descriptors in export files. Types are those of the
 * card: boolean, byte, short, int, classes, and arrays of one dimension of these.
 */
public class EfNames {

	static boolean validIdentifier(String s) {
		if (s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Identifiers joined by '/', e.g. javacard/framework/APDU; also used for package names.
	 */
	static boolean validClassName(String s) {
		for (String part : s.split("/", -1)) {
			if (!validIdentifier(part)) {
				return false;
			}
		}
		return true;
	}

	static boolean validFieldName(String s) {
		return validIdentifier(s);
	}

	static boolean validMethodName(String s) {
		return s.equals("<init>") || validIdentifier(s);
	}

	/**
	 * The index after the field type that starts at i, or -1.
	 */
	private static int typeEnd(String s, int i) {
		if (i < s.length() && s.charAt(i) == '[') {
			i++;
		}
		if (i >= s.length()) {
			return -1;
		}
		if ("ZBSI".indexOf(s.charAt(i)) >= 0) {
			return i + 1;
		}
		int end = s.indexOf(';', i);
		if (s.charAt(i) != 'L' || end < 0 || !validClassName(s.substring(i + 1, end))) {
			return -1;
		}
		return end + 1;
	}

	static boolean validFieldDescriptor(String s) {
		return typeEnd(s, 0) == s.length();
	}

	static boolean validMethodDescriptor(String s) {
		if (!s.startsWith("(")) {
			return false;
		}
		int i = 1;
		while (i < s.length() && s.charAt(i) != ')') {
			i = typeEnd(s, i);
			if (i < 0) {
				return false;
			}
		}
		i++;
		return s.length() > i && (s.substring(i).equals("V") || typeEnd(s, i) == s.length());
	}

	/**
	 * S gives short, [B gives byte[], La/b/C; gives a.b.C and V gives void.
	 */
	public static String prettyType(String desc) {
		if (desc.startsWith("[")) {
			return prettyType(desc.substring(1)) + "[]";
		}
		if (desc.startsWith("L")) {
			return desc.substring(1, desc.length() - 1).replace('/', '.');
		}
		String[] names = { "boolean", "byte", "short", "int", "void", "char", "long", "float", "double" };
		return names["ZBSIVCJFD".indexOf(desc.charAt(0))];
	}

	/**
	 * foo and (S[B)V give void foo(short, byte[]); an invalid descriptor is kept as it is.
	 */
	static String prettyMethod(String name, String sig) {
		if (!validMethodDescriptor(sig)) {
			return name + sig;
		}
		StringBuffer sb = new StringBuffer();
		int i = 1;
		while (sig.charAt(i) != ')') {
			int end = typeEnd(sig, i);
			sb.append(i == 1 ? "" : ", ").append(prettyType(sig.substring(i, end)));
			i = end;
		}
		return prettyType(sig.substring(i + 1)) + " " + name + "(" + sb + ")";
	}
}

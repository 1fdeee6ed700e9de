package com.sun.javacard.validator;

/**
 * Checks of AIDs and role names.
 */
public class ValidValues {

	/**
	 * An AID has the form //aid/RID/PIX: a RID of 10 hex digits and a PIX of 2 to 22 hex
	 * digits. Each fault is reported through the reporter; true when there is none.
	 */
	static boolean isValidAID(String aid, String label, PackageItem reporter) {
		if (!aid.startsWith("//aid/")) {
			reporter.addError(ErrorKey.InvalidAID, label, aid);
			return false;
		}
		String rest = aid.substring("//aid/".length());
		int n = rest.indexOf('/');
		if (n == -1) {
			reporter.addError(ErrorKey.MissingPIX, label, aid);
			return false;
		}
		String rid = rest.substring(0, n);
		String pix = rest.substring(n + 1);
		boolean ok = true;
		if (rid.startsWith("-")) {
			reporter.addError(ErrorKey.RIDStartsWithDash, label, aid);
			ok = false;
		} else if (rid.length() != 10) {
			reporter.addError(ErrorKey.InvalidRID, label, aid);
			ok = false;
		} else if (!isHex(rid)) {
			reporter.addError(ErrorKey.RIDIsNotHexNumber, label, aid);
			ok = false;
		}
		if (pix.length() == 0) {
			reporter.addError(ErrorKey.EmptyPIX, label, aid);
			ok = false;
		} else if (pix.startsWith("-")) {
			reporter.addError(ErrorKey.PIXStartsWithDash, label, aid);
			ok = false;
		} else if (pix.length() > 22 || pix.length() % 2 != 0) {
			reporter.addError(ErrorKey.InvalidPIXLength, label, aid);
			ok = false;
		} else if (!isHex(pix)) {
			reporter.addError(ErrorKey.PIXIsNotHexNumber, label, aid);
			ok = false;
		}
		return ok;
	}

	private static boolean isHex(String s) {
		return s.matches("[0-9A-Fa-f]+");
	}

	/**
	 * An XML name token: letters, digits, '.', '-', '_' and ':'.
	 */
	static boolean isValidNMToken(String s) {
		return s != null && s.matches("[\\p{L}\\p{Nd}._:-]+");
	}
}

/*
 * Static text helpers: hex formatting of bytes, shorts, ints and byte arrays, parsing of separated
 * number lists back into bytes, string splitting, a 16-bit hash taken from a SHA digest, and
 * formatting of an AID as a URI. Only toByteArray uses the shared message bundle, for its error
 * text.
 */
package com.sun.javacard.converter.util;

import com.sun.javacard.converter.ConverterException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class Strings {

	protected static ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/converter/MessagesBundle");

    /**
     * Masking with 0xFF undoes sign extension and no padding is added, so (byte)5 gives "0x5" and
     * (byte)-1 gives "0xFF".
     */
    public static final String toHexString(byte b) {
    	return "0x"+Integer.toHexString(b & 0xFF).toUpperCase();
    }

    public static final String toHexString(short s) {
    	// Output is left-padded to four digits with no prefix, so (short)0x1A gives "001A" and
    	// (short)-1 gives "FFFF".
    	String hex = Integer.toHexString(s & 0xFFFF).toUpperCase();

    	int numberOfZeros = 4 - hex.length();
    	StringBuffer strBuff = new StringBuffer();
    	while (numberOfZeros != 0) {
    		strBuff.append("0");
    		numberOfZeros--;
    	}
    	strBuff.append(hex);
    	return strBuff.toString();
    }

    public static final String toHexString(int i) {
    	// Masking into a long keeps negative ints unsigned, so -1 gives "FFFFFFFF" and 255 pads to
    	// "000000FF".
    	String hex = Long.toHexString(i & 0xFFFFFFFFL).toUpperCase();
    	int numberOfZeros = 8 - hex.length();
    	StringBuffer strBuff = new StringBuffer();
    	while (numberOfZeros != 0) {
    		strBuff.append("0");
    		numberOfZeros--;
    	}
    	strBuff.append(hex);
    	return strBuff.toString();
    }

	/**
	 * Each byte gets the "0x" form with the separator between them, so {1, 0x2A} with ", " gives
	 * "0x1, 0x2A". An empty array fails on bytes[0] with ArrayIndexOutOfBoundsException.
	 */
	public static final String toHexString(byte[] bytes, String separator) {
		StringBuffer sb = new StringBuffer();
		sb.append(toHexString(bytes[0]));
		for (int i=1; i<bytes.length; i++) {
			sb.append(separator);
			sb.append(toHexString(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * Tokens go through Integer.decode, so "0x2A", "#2A", octal "052" and "42" all yield 42. A
	 * non-numeric token throws NumberFormatException, and negative values pass through truncated,
	 * so "-1" becomes 0xFF.
	 */
	public static byte[] toByteArray(String str, String separator) throws Exception{
		String[] strs = toStrings(str, separator);
		byte[] result = new byte[strs.length];
		for (int i=0; i<strs.length; i++) {
			result[i] = Integer.decode(strs[i]).byteValue();
			// The range test runs after the byte is stored, but the exception discards the partly
			// filled array.
			if(Integer.decode(strs[i]).intValue()>255){
				 throw new ConverterException(messages.getString("other.2"));
			}
		}
		return result;
	}

	public static String[] toStrings(String value, String delimiter) {

	    // Each delimiter character separates tokens and runs of them collapse, so "1,,2" split on
	    // "," gives two entries, never an empty one.
	    StringTokenizer t = new StringTokenizer(value, delimiter);
	    String[] result = new String[t.countTokens()];
	    int i = 0;
    	for (; t.hasMoreTokens(); i++) {
    		result[i] = t.nextToken();
    	}
    	return result;
	}

	/**
	 * Digests the UTF-8 bytes with SHA-1. The result is -1 if encoding fails, and a missing
	 * algorithm becomes a SecurityException.
	 */
	public static final short computeShortHash(String packageName) {
		short result = 0;
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA");
			byte[] digest = digester.digest(packageName.getBytes("UTF-8"));
			if (digest.length >= 2) {
				// The short cast drops digest[0]'s sign-extended upper bits. Masking digest[1]
				// stops its sign from overwriting the high byte, so bytes 0xA1, 0x05 give 0xA105.
				result = (short) ((digest[0] << 8) | (digest[1]&0xff));
			} else {
				result = -1;
			}
		} catch (IOException ioe) {
			result = -1;
		} catch (NoSuchAlgorithmException nsae) {
			throw new SecurityException(nsae.getMessage());
		}
		return result;
	}


    public static final String toHexString_0(byte b) {
    	// Always yields two lower-case digits with no prefix, so (byte)5 gives "05". The caller
    	// upper-cases the result.
    	return ((b&0xFF)  > 0x0F? Integer.toHexString(b&0xFF) : "0" + Integer.toHexString(b&0xFF));
    }

	/**
	 * Null gives an empty string. Otherwise the digits are concatenated with no separator, so
	 * {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static final String toHexString(byte[] bytes) {

		if (bytes == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			sb.append(toHexString_0(b));
		}
		return sb.toString().toUpperCase();
	}


	/**
	 * The first five bytes form the RID and the rest the PIX, so A0 00 00 00 62 01 01 gives
	 * "//aid/A000000062/0101". Exactly five bytes leaves an empty PIX, and fewer than five throws
	 * NegativeArraySizeException.
	 */
	public final static String toAidURI(byte[] aid) {
		byte[] rid = new byte[5];
		byte[] pix = new byte[aid.length-5];
		for(int i=0;i<5;i++) {
			rid[i] = aid[i];
		}

		int j=0;
		for(int i=5;i<aid.length;i++) {
			pix[j] = aid[i];
			j++;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("//aid/" + toHexString(rid) + "/" + toHexString(pix));
		return sb.toString();
	}




}

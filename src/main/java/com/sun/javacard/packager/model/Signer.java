/*
 * initialize fills privateKey and certificate from the keystore, and processInternal then reads
 * the output file, signs it and writes both values to the signature file. processInternal relies
 * on both fields, so it is meaningful only after initialize has recorded no error. Each failure in
 * either method records one error and stops that method.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.Packager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Properties;

/**
 * Signs the packager's output file with a key from a keystore. The signature and the certificate
 * go, as hex, into a separate properties file named after the output file with the extension
 * ".signature".
 */
public class Signer extends PackageItem {
	private boolean required = false;
	/**
	 * keystore is the keystore's path, storepass unlocks the store, and passkey unlocks the key
	 * entry under alias.
	 */
	private String keystore;
	private String storepass;
	private String passkey;
	private String alias;
	/**
	 * Both are set only by initialize.
	 */
	private PrivateKey privateKey;
	private Certificate certificate;

	public String getItemDisplayName() {
		return "Signer[" + alias + "]";
	}

	/**
	 * Loads the private key and the certificate stored under the alias.
	 */
	public void initialize() {
		File ks = new File(keystore);
		// A missing path and a folder both fail isFile.
		if (!ks.isFile()) {
			addError(ErrorKey.KeystoreFileDoesNotExists, keystore);
			return;
		}
		// A zero-length file gets its own error key.
		if (ks.length() == 0) {
			addError(ErrorKey.EmptyKeystoreFile, keystore);
			return;
		}
		KeyStore store;
		try {
			// The default type comes from the keystore.type security property.
			store = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream fis = new FileInputStream(ks);
			try {
				// A null storepass throws here and is reported as ErrorReadingKeystoreFile.
				store.load(fis, storepass.toCharArray());
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			addError(ErrorKey.ErrorReadingKeystoreFile, keystore, e.getMessage());
			return;
		}
		Key key;
		try {
			// getKey returns null for an unknown alias, and that case reaches the instanceof check
			// below.
			key = store.getKey(alias, passkey.toCharArray());
			certificate = store.getCertificate(alias);
		} catch (Exception e) {
			addError(ErrorKey.ErrorGettingPrivateKey, alias, e.getMessage());
			return;
		}
		// A null key and a secret key both fail this test.
		if (!(key instanceof PrivateKey)) {
			addError(ErrorKey.InvalidPrivateKey, alias);
			return;
		}
		privateKey = (PrivateKey) key;
		// Here the key was found but no certificate was stored under the alias.
		if (certificate == null) {
			addError(ErrorKey.CertificateNotFound, alias);
		}
	}

	public void processInternal() {
		File out = Packager.getPackager().getOut();
		String f = out.getAbsolutePath();
		// /out/app.jar gives /out/app.signature, and /out/app, which has no dot, gives the same
		// name.
		int i = f.lastIndexOf('.');
		File sigFile = new File((i == -1 ? f : f.substring(0, i)) + ".signature");
		String signature;
		try {
			// SHA256withRSA, SHA256withDSA or SHA256withECDSA, after the key's algorithm
			String algorithm = privateKey.getAlgorithm();
			// Any other key algorithm makes getInstance throw, and that is recorded as
			// UnableToCreateSignature.
			Signature s = Signature.getInstance("SHA256with" + (algorithm.equals("EC") ? "ECDSA" : algorithm));
			s.initSign(privateKey);
			FileInputStream fis = new FileInputStream(out);
			try {
				// Reading in 8192-byte chunks keeps memory use independent of the file's size.
				byte[] buf = new byte[8192];
				int l;
				while ((l = fis.read(buf)) > 0) {
					s.update(buf, 0, l);
				}
			} finally {
				fis.close();
			}
			signature = toHex(s.sign());
		} catch (Exception e) {
			addError(ErrorKey.UnableToCreateSignature, out, e.getMessage());
			return;
		}
		Properties p = new Properties();
		p.setProperty("signature", signature);
		try {
			// A null certificate throws here as well and is reported as
			// InvalidCertificateEncoding.
			p.setProperty("certificate", toHex(certificate.getEncoded()));
		} catch (Exception e) {
			addError(ErrorKey.InvalidCertificateEncoding, alias, e.getMessage());
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(sigFile);
			try {
				// With a null comment only the timestamp line that Properties.store writes
				// precedes the two entries.
				p.store(fos, null);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			addError(ErrorKey.UnableToCreateSignature, sigFile, e.getMessage());
		}
	}

	/**
	 * OR-ing 0x100 forces three hex digits, and substring(1) keeps the last two, so a leading zero
	 * survives: 0x0A becomes 0x10A, then "10a", then "0A". An empty array gives "".
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1).toUpperCase());
		}
		return sb.toString();
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getStorepass() {
		return storepass;
	}

	public void setStorepass(String storepass) {
		this.storepass = storepass;
	}

	public String getPasskey() {
		return passkey;
	}

	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}

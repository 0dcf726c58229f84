/*
 * Stand-in: the identity client's native key store and signer (ClientSDK, a JNI library that
 * can't be had). This Java replacement does the same work with the JDK: it generates the RSA
 * key pair, keeps the private key, the certificate and its dynamic key in the app's files
 * (the directory transmitInfoNative is given), and makes SIDs, SID signatures and MD5 digests.
 * Certificate state (getCertStateNative): 0 no certificate, 1 valid, 2 valid but expiring
 * within 30 days, 3 expired or not yet valid.
 * SIDSignNative gives the Base64 SHA1withRSA signature of the UTF-8 bytes of sid + appuid.
 */
package com.renlelio.wlan;

import ccit.security.bssp.base.Base64;
import ccit.security.bssp.util.Digest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class ClientSDK {
	private static final String KEY_FILE = "mmsdk_key.der";
	private static final String CERT_FILE = "mmsdk_cert.b64";
	private static final String ENCKEY_FILE = "mmsdk_enckey.b64";
	private static final long RENEW_MILLIS = 30L * 24 * 60 * 60 * 1000;

	private final SecureRandom random = new SecureRandom();
	private DeviceInfo deviceInfo;
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private PrivateKey tempPrivateKey;

	/** Takes the device's IMSI, IMEI and file directory and loads the key kept there. */
	public int transmitInfoNative(DeviceInfo info) {
		deviceInfo = info;
		privateKey = null;
		publicKey = null;
		try {
			byte[] der = read(KEY_FILE);
			if (der != null) {
				setKey((RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Generates a new signing key pair; a certificate kept for the old key is dropped. */
	public int genPKIKeyNative() {
		if (deviceInfo == null) {
			return -1;
		}
		try {
			KeyPair pair = generate();
			write(KEY_FILE, pair.getPrivate().getEncoded());
			file(CERT_FILE).delete();
			file(ENCKEY_FILE).delete();
			setKey((RSAPrivateCrtKey) pair.getPrivate());
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The signing public key, Base64 of its X.509 (SubjectPublicKeyInfo) DER form; null without a key. */
	public String getPubKey() {
		return publicKey == null ? null : new String(Base64.encode(publicKey.getEncoded()));
	}

	/** Generates a temporary key pair and gives its public key as getPubKey does. */
	public String genTempPKIKeyNative() {
		try {
			KeyPair pair = generate();
			tempPrivateKey = pair.getPrivate();
			return new String(Base64.encode(pair.getPublic().getEncoded()));
		} catch (Exception e) {
			return null;
		}
	}

	/** A new session id: 32 upper-case hex digits. */
	public String genSIDNative() {
		byte[] sid = new byte[16];
		random.nextBytes(sid);
		return hex(sid);
	}

	/** Keeps the issued certificate (Base64 DER) and the encrypted dynamic key: 0, or -1 when the certificate is not for this key. */
	public int saveSecCertNative(String cert, String encKey) {
		try {
			X509Certificate certificate = parse(cert);
			if (publicKey == null || !publicKey.equals(certificate.getPublicKey())) {
				return -1;
			}
			write(CERT_FILE, cert.getBytes("UTF-8"));
			if (encKey != null) {
				write(ENCKEY_FILE, encKey.getBytes("UTF-8"));
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** 0 when both the signing key and a certificate are kept. */
	public int checkSecCertNative() {
		return privateKey != null && readCert() != null ? 0 : -1;
	}

	public int getCertStateNative() {
		X509Certificate cert = privateKey == null ? null : readCert();
		if (cert == null) {
			return 0;
		}
		long now = System.currentTimeMillis();
		if (now < cert.getNotBefore().getTime() || now > cert.getNotAfter().getTime()) {
			return 3;
		}
		return cert.getNotAfter().getTime() - now < RENEW_MILLIS ? 2 : 1;
	}

	/** Signs sid + appuid with the signing key (SHA1withRSA); Base64, or null when it can't. */
	public String SIDSignNative(String sid, String appuid, String extra) {
		if (privateKey == null) {
			return null;
		}
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(privateKey);
			signer.update((sid + appuid).getBytes("UTF-8"));
			return new String(Base64.encode(signer.sign()));
		} catch (Exception e) {
			return null;
		}
	}

	/** Upper-case hex of the MD5 of the text's UTF-8 bytes. */
	public String getMD5DigestNative(String text) {
		try {
			return hex(Digest.digestWithMD5(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	private KeyPair generate() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024, random);
		return generator.generateKeyPair();
	}

	private void setKey(RSAPrivateCrtKey key) throws Exception {
		privateKey = key;
		publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
	}

	private X509Certificate readCert() {
		try {
			byte[] data = read(CERT_FILE);
			return data == null ? null : parse(new String(data, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	private static X509Certificate parse(String cert) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(cert.getBytes("UTF-8"))));
	}

	private File file(String name) {
		return new File(deviceInfo.getFilePath(), name);
	}

	private byte[] read(String name) throws IOException {
		File f = file(name);
		if (!f.exists()) {
			return null;
		}
		byte[] data = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		try {
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0;) {
				off += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file(name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return sb.toString();
	}
}

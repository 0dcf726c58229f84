/*
 * Gives the SDK SHA-1 and MD5 digests of UTF-8 text, and passes password encryption and decryption
 * to the bssp Encrypt class. The digests come from the JDK; their failures are logged and return
 * null.
 */
package com.zentezo.vending.util;

import ccit.security.bssp.base.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要和加解密工具：摘要用JDK，加解密交给ccit.security.bssp.util.Encrypt。
 */
public final class Encrypt {

	/** SHA-1摘要，用作请求签名；失败时返回null。 */
	public static byte[] encrypt(final String text) {
		return digest("SHA-1", text);
	}

	/** MD5摘要；失败时返回null。 */
	public static byte[] md5(final String text) {
		return digest("MD5", text);
	}

	/** 用口令解密；失败时返回null。 */
	public static byte[] decrypt(final byte[] data, final String password) {
		return new ccit.security.bssp.util.Encrypt().decrypt(password, data);
	}

	/** 用会话号加密支付密码，结果为Base64文本；失败时返回null。 */
	public static String encryptPassword(final String password, final String sessionId) {
		// The password's bytes use the platform encoding, unlike the digests, which use UTF-8.
		byte[] data = new ccit.security.bssp.util.Encrypt().encrypt(sessionId, password.getBytes());
		return data == null ? null : new String(Base64.encode(data));
	}

	private static byte[] digest(final String algorithm, final String text) {
		try {
			// A null text throws NullPointerException, which neither catch handles.
			return MessageDigest.getInstance(algorithm).digest(text.getBytes("utf-8"));
		} catch (NoSuchAlgorithmException e) {
			NetworkConfig.logError("Encrypt", algorithm, e);
		} catch (java.io.UnsupportedEncodingException e) {
			NetworkConfig.logError("Encrypt", algorithm, e);
		}
		return null;
	}
}

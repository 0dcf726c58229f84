/*
 * Builds the XML body of an app declaration request. The current time gives a millisecond value
 * and a seconds value. The seconds are hashed with MD5 together with the app id and key. The
 * digest is written as uppercase hex and Base64-encoded to form the signature. All values become
 * child elements of AppDeclarationReq, and each call to toString produces a new timestamp and
 * signature.
 */
package com.zentezo.vending.copyright;

import android.util.Xml;

import ccit.security.bssp.base.Base64;

import com.zentezo.vending.util.Encrypt;
import com.zentezo.vending.util.NetworkConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public final class CopyrightRequest {
	private String appId;
	private String key;

	public CopyrightRequest(final String app, final String secret) {
		appId = app;
		key = secret;
	}

	@Override
	public String toString() {
		long time = Calendar.getInstance().getTimeInMillis();
		// Seconds since the epoch, cast to int. The same value goes into the digest input and the
		// Timestamp element, so the signed input can be rebuilt from AppID, the key and Timestamp.
		int seconds = (int) (time / 1000);
		// Digest input example: appId "A", key "K" and seconds 1000 give "A&K&1000".
		byte[] digest = Encrypt.md5(appId + "&" + key + "&" + seconds);
		if (digest == null) {
			NetworkConfig.log(2, "CopyrightRequest", "md5 failure");
			// Failures are thrown as unchecked RuntimeException, and callers catch Exception and
			// turn it into their own error status.
			throw new RuntimeException();
		}
		// 签名：摘要转为大写十六进制后再做Base64编码
		char[] dict = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] chars = new char[digest.length * 2];
		int j = 0;
		for (int i = 0; i < digest.length; i++) {
			byte c = digest[i];
			// Each byte gives two characters, high nibble first. The byte is sign-extended before
			// >>>, so the mask keeps only four bits: byte 0xA3 (-93) gives 'A' and then '3'.
			chars[j++] = dict[c >>> 4 & 0x0f];
			chars[j++] = dict[c & 0x0f];
		}
		byte[] base64 = Base64.encode(new String(chars).getBytes());
		String sign = new String(base64);
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter stringWritter = new StringWriter();
		try {
			xmlSerializer.setOutput(stringWritter);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "AppDeclarationReq");
			xmlSerializer.startTag("", "MsgType");
			xmlSerializer.text("AppDeclarationReq");
			xmlSerializer.endTag("", "MsgType");
			xmlSerializer.startTag("", "Version");
			xmlSerializer.text("1.0.0");
			xmlSerializer.endTag("", "Version");
			xmlSerializer.startTag("", "RandNumb");
			// RandNumb carries the millisecond time and Timestamp carries the seconds, both from
			// the same clock reading.
			xmlSerializer.text(String.valueOf(time));
			xmlSerializer.endTag("", "RandNumb");
			xmlSerializer.startTag("", "AppID");
			xmlSerializer.text(appId);
			xmlSerializer.endTag("", "AppID");
			xmlSerializer.startTag("", "Timestamp");
			xmlSerializer.text(String.valueOf(seconds));
			xmlSerializer.endTag("", "Timestamp");
			xmlSerializer.startTag("", "Signature");
			xmlSerializer.text(sign);
			xmlSerializer.endTag("", "Signature");
			xmlSerializer.startTag("", "osid");
			xmlSerializer.text("1");
			xmlSerializer.endTag("", "osid");
			xmlSerializer.endTag("", "AppDeclarationReq");
			xmlSerializer.endDocument();
			return stringWritter.toString();
		} catch (IllegalArgumentException e) {
			NetworkConfig.logError("CopyrightRequest", "", e);
			throw new RuntimeException();
		} catch (IllegalStateException e) {
			NetworkConfig.logError("CopyrightRequest", "", e);
			throw new RuntimeException();
		} catch (IOException e) {
			NetworkConfig.logError("CopyrightRequest", "", e);
			throw new RuntimeException();
		}
	}
}

/*
 * Builds the XML of an unsubscribe request for one pay code. toString stamps the current time in
 * seconds and signs appId, key and that time. It also adds an identity signature from the client
 * SDK, so each call gives a different document.
 */
package com.zentezo.vending.unsubscribe;

import android.util.Xml;

import ccit.security.bssp.base.Base64;

import com.zentezo.vending.util.Encrypt;
import com.renlelio.wlan.MMClientSDK;

import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * 退订请求：应用、应用密钥和要退订的计费点。
 */
public final class UnsubscribeRequest {
	private String appId;
	private String key;
	private String payCode;

	public UnsubscribeRequest(final String appId, final String key, final String payCode) {
		this.appId = appId;
		this.key = key;
		this.payCode = payCode;
	}

	public final String getAppId() {
		return appId;
	}

	public final String getKey() {
		return key;
	}

	/**
	 * 请求XML。签名与CopyrightRequest相同：appId&key&秒数的MD5，转大写十六进制后Base64编码；
	 * 身份由sidSignature证明。
	 */
	@Override
	public final String toString() {
		// The same value is signed and sent in Timestamp, so both must come from this single read.
		int seconds = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
		// For appId A1, key K9 and time 1000 the signed text is A1&K9&1000.
		byte[] digest = Encrypt.md5(appId + "&" + key + "&" + seconds);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xff turns a byte such as -1 into 255, so it prints FF. The 16 MD5
			// bytes give 32 hex digits.
			hex.append(String.format("%02X", digest[i] & 0xff));
		}
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Trusted2UnsubscribeReq");
			serializer.startTag("", "MsgType");
			serializer.text("Trusted2UnsubscribeReq");
			serializer.endTag("", "MsgType");
			serializer.startTag("", "Version");
			serializer.text("1.0.0");
			serializer.endTag("", "Version");
			serializer.startTag("", "AppID");
			serializer.text(appId);
			serializer.endTag("", "AppID");
			serializer.startTag("", "PayCode");
			serializer.text(payCode);
			serializer.endTag("", "PayCode");
			serializer.startTag("", "Timestamp");
			serializer.text(String.valueOf(seconds));
			serializer.endTag("", "Timestamp");
			serializer.startTag("", "Signature");
			// Base64 of the hex text, not of the raw digest: the 32 hex characters become 44
			// Base64 characters.
			serializer.text(new String(Base64.encode(hex.toString().getBytes())));
			serializer.endTag("", "Signature");
			serializer.startTag("", "sidSignature");
			// A new SID is made on each call and signed with the application id.
			serializer.text(MMClientSDK.SIDSign(MMClientSDK.genSID(), appId));
			serializer.endTag("", "sidSignature");
			serializer.endTag("", "Trusted2UnsubscribeReq");
			serializer.endDocument();
		} catch (Exception e) {
			// Serializer errors are turned into unchecked exceptions, because toString cannot
			// declare checked ones.
			throw new RuntimeException(e);
		}
		return writer.toString();
	}
}

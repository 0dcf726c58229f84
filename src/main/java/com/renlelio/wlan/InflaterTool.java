/*
 * Parses the server's XML answers with a pull parser, making one info object per response element.
 * Both methods look only at start tags. A response tag opens a new object that collects the field
 * tags after it. Field tags that come before any response tag are ignored. A later response
 * becomes the new target, so the fields after it go into the new object.
 */
package com.renlelio.wlan;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析服务器的应答XML：&lt;response&gt;&lt;result&gt;..&lt;/result&gt;&lt;errormsg&gt;..&lt;/errormsg&gt;...&lt;/response&gt;，
 * 每个response元素得到一个信息对象。
 */
public class InflaterTool {
	private static final String RESPONSE = "response";

	public InflaterTool() {
	}

	/** 解析证书申请应答（result、cert、encKey）。 */
	public ArrayList<CertApplyInfo> getServiceInit(String strXml) throws Exception {
		ArrayList<CertApplyInfo> list = new ArrayList<CertApplyInfo>();
		XmlPullParser parser = newParser(strXml);
		CertApplyInfo info = null;
		// nextText leaves the parser on the field's end tag, and the next call to next moves past
		// it. A field element that holds child tags makes nextText throw, and that exception goes
		// to the caller.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// For two response elements the list holds two objects in document order. A document
			// with no response element gives an empty list.
			if (RESPONSE.equals(name)) {
				info = new CertApplyInfo();
				list.add(info);
			} else if (info != null) {
				if ("result".equals(name)) {
					info.setResult(parser.nextText().trim());
				} else if ("cert".equals(name)) {
					info.setCert(parser.nextText().trim());
				} else if ("encKey".equals(name)) {
					info.setEncKey(parser.nextText().trim());
				}
			}
		}
		return list;
	}

	/** 解析动态密钥应答（result、errormsg、encDynKey）。 */
	public ArrayList<PassWorldInfo> getTempPassworldServiceInit(String strXml) throws Exception {
		ArrayList<PassWorldInfo> list = new ArrayList<PassWorldInfo>();
		XmlPullParser parser = newParser(strXml);
		PassWorldInfo info = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (RESPONSE.equals(name)) {
				info = new PassWorldInfo();
				list.add(info);
			} else if (info != null) {
				if ("result".equals(name)) {
					info.setResult(parser.nextText().trim());
				} else if ("errormsg".equals(name)) {
					// errormsg is kept untrimmed, unlike the other fields.
					info.setErrormsg(parser.nextText());
				} else if ("encDynKey".equals(name)) {
					info.setEncDynKey(parser.nextText().trim());
				}
			}
		}
		return list;
	}

	/**
	 * Reads from a StringReader, so the parser sees the text as given and no encoding is involved.
	 */
	private static XmlPullParser newParser(String strXml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(strXml));
		return parser;
	}
}

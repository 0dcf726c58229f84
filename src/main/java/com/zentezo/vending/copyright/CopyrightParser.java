package com.zentezo.vending.copyright;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 版权声明解析器。
 */
public final class CopyrightParser {

	/**
	 * 读出programdata中的programId、CIDC中的key和cert、TAAC中的certificate。
	 * 没有programdata时不是版权声明，返回null。
	 */
	public static CopyrightData parse(final byte[] data, final String encoding) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(data), encoding);

		CopyrightData copyright = new CopyrightData();
		boolean found = false;
		// Name of the part being read, or null outside CIDC and TAAC. It is cleared at the end tag
		// with the same name.
		String section = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// programdata only marks the document as a declaration; its own content is read
				// through the other branches.
				if ("programdata".equals(name)) {
					found = true;
				} else if ("CIDC".equals(name) || "TAAC".equals(name)) {
					section = name;
				} else if ("programId".equals(name)) {
					copyright.setProgramId(parser.nextText());
				} else if ("CIDC".equals(section) && "key".equals(name)) {
					copyright.getCidc().setKey(parser.nextText());
				} else if ("CIDC".equals(section) && "cert".equals(name)) {
					copyright.getCidc().setCert(parser.nextText());
				} else if ("TAAC".equals(section) && "certificate".equals(name)) {
					copyright.getTaac().certificate = parser.nextText();
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(section)) {
				section = null;
			}
			eventType = parser.next();
		}
		// A document without programdata gives null, even when other fields were read.
		return found ? copyright : null;
	}
}

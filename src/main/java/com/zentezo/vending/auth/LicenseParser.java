/*
 * Turns a license or authentication answer into an AuthResponse by visiting every start tag with a
 * pull parser. Tags are matched by name alone, whatever their nesting. A tag that appears again
 * later overwrites the earlier value.
 */
package com.zentezo.vending.auth;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 签权响应和授权文件的解析器
 *
 */
public final class LicenseParser {

    /**
     * Reads ReturnCode, SessionID, OrderID, PayCode, imsi, StartTime and EndTime (milliseconds)
     * wherever they stand; other tags are skipped. Returns null when the data holds no element.
     */
    public static AuthResponse parse(byte[] data, String encoding)
            throws IOException, XmlPullParserException {
        // The caller's encoding goes to setInput, so the bytes must be in that encoding.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new ByteArrayInputStream(data), encoding);

        AuthResponse response = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // The object is made at the first start tag. Any document with a root element
                // therefore gives a non-null result, even when no known tag appears.
                if (response == null) {
                    response = new AuthResponse();
                }
                String name = parser.getName();
                if ("ReturnCode".equals(name)) {
                    // nextText leaves the parser on the end tag, and the next call at the bottom
                    // of the loop steps past it.
                    response.setCode(parser.nextText());
                } else if ("SessionID".equals(name)) {
                    response.setSessionId(parser.nextText());
                } else if ("OrderID".equals(name)) {
                    response.orderNo = parser.nextText();
                } else if ("PayCode".equals(name)) {
                    response.signSource = parser.nextText();
                } else if ("imsi".equals(name)) {
                    response.imsi = parser.nextText();
                } else if ("StartTime".equals(name)) {
                    // The text must be a plain decimal number. Whitespace or an empty element
                    // makes parseLong throw NumberFormatException, which reaches the caller.
                    response.startTime = Long.parseLong(parser.nextText());
                } else if ("EndTime".equals(name)) {
                    response.expiryTime = Long.parseLong(parser.nextText());
                }
            }
            eventType = parser.next();
        }
        return response;
    }
}

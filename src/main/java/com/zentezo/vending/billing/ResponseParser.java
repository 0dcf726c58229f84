/*
 * Parses a billing reply in XML into a BillResponse, using a pull-parser loop that runs until
 * END_DOCUMENT. Only three element names are read; everything else is skipped, and parser errors
 * reach the caller as the declared exceptions.
 */
package com.zentezo.vending.billing;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 计费响应消息解析器
 *
 */
public final class ResponseParser {

    /**
     * 解析计费结果返回
     *
     * @param data 响应消息内容
     */
    public static BillResponse parseResponse(byte[] data) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new ByteArrayInputStream(data), "utf-8");

        BillResponse billResponse = null;
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The first event after setInput is START_DOCUMENT, so the object exists
                    // before any START_TAG reaches the setters.
                    billResponse = new BillResponse();
                    break;
                case XmlPullParser.START_TAG:
                    String startTagName = xmlPullParser.getName();
                    // Elements are matched by name at any depth: ReturnCode fills the result code,
                    // CheckID the message, CheckCode the image. A repeated element overwrites the
                    // earlier value, and a missing one leaves its field unset.
                    if ("ReturnCode".equals(startTagName)) {
                        // nextText reads the element's text and leaves the parser on its END_TAG,
                        // so the next() below moves past the element; an element holding child
                        // tags makes it throw.
                        billResponse.setResultCode(xmlPullParser.nextText());
                    } else if ("CheckID".equals(startTagName)) {
                        billResponse.setMessage(xmlPullParser.nextText());
                    } else if ("CheckCode".equals(startTagName)) {
                        billResponse.setImage(xmlPullParser.nextText());
                    }
                    break;
                default:
                    break;
            }
            eventType = xmlPullParser.next();
        }

        return billResponse;
    }
}

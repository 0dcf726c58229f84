/*
 * Carries the fields of one authorization request and serializes them into the Trusted2AuthReq XML
 * that AuthNetworkClient posts. Setters fill the fields, and toString reads them at call time, so
 * all of them must be set first. Each toString call takes a fresh timestamp in seconds, signs it
 * together with appId, programId and signKey through buildSignature, and adds a SID signature for
 * appId, so two calls on the same object can give different XML. Serializer errors leave toString
 * as RuntimeException.
 */
package com.zentezo.vending.auth;

import android.util.Xml;

import ccit.security.bssp.base.Base64;

import com.zentezo.vending.util.Encrypt;
import com.zentezo.vending.util.NetworkConfig;
import com.renlelio.wlan.MMClientSDK;

import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

/**
 * 签权消息体
 *
 */
public final class AuthRequest {
    private final String logTag = "AuthRequest";
    private String appId;
    private String payCode;
    private String programId;
    /**
     * Used only inside the signed text; it is never written as an element of its own and is masked
     * in the log.
     */
    private String signKey;
    private String imsi;
    private String imei;


    public final String getPayCode() {
        return this.payCode;
    }

    public final void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public final void setProgramId(String programId) {
        this.programId = programId;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public final String getImsi() {
        return this.imsi;
    }

    public final void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public final void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Signs "appId&programId&signKey&timestamp", with each null field appended as "null". The
     * encrypted bytes become upper-case hex, and that ASCII text is Base64 encoded. Returns null
     * when Encrypt gives null.
     */
    private String buildSignature(String timestamp) {
        String ret = null;
        // appId must not be null here, since the StringBuilder constructor throws
        // NullPointerException for null; toString turns that into a RuntimeException, which
        // AuthNetworkClient reports as AUTH_SDK_ERROR.
        StringBuilder sb = new StringBuilder(appId);
        sb.append("&").append(programId).append("&").append(signKey).append("&").append(timestamp);
        // the sign key is kept out of the log
        NetworkConfig.log(0, logTag, "plain text: " + appId + "&" + programId + "&***&" + timestamp);
        byte[] data = Encrypt.encrypt(sb.toString());

        if (data == null) {
            return null;
        }

        StringBuffer sb2 = new StringBuffer("");
        int i;
        for (i = 0; i < data.length; i++) {
            int num = data[i];
            // Java bytes are signed, so adding 256 maps them to 0..255, e.g. -1 becomes 255 and
            // prints as "ff".
            if (num < 0) {
                num += 256;
            }
            // Values below 16 are padded to two hex digits, e.g. 10 becomes "0a", so every byte
            // gives exactly two characters.
            if (num < 16) {
                sb2.append("0");
            }
            sb2.append(Integer.toHexString(num));
        }
        // The hex text is upper-cased only here ("0a" becomes "0A"), and Base64 encodes the ASCII
        // bytes of that text, not the raw encrypted bytes.
        byte[] data2 = Base64.encode(sb2.toString().toUpperCase().getBytes());
        ret = new String(data2);
        return ret;
    }

    @Override
    public final String toString() {
        // The programHash element is always written empty.
        final String filePath = "";
        // create xml package
        String version = "1.0.0";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Trusted2AuthReq");
            serializer.startTag("", "MsgType");
            serializer.text("Trusted2AuthReq");
            serializer.endTag("", "MsgType");
            serializer.startTag("", "Version");
            serializer.text(version);
            serializer.endTag("", "Version");
            serializer.startTag("", "SessionID");
            // SessionID is always sent as "0".
            serializer.text("0");
            serializer.endTag("", "SessionID");
            serializer.startTag("", "PayCode");
            serializer.text(payCode);
            serializer.endTag("", "PayCode");

            serializer.startTag("", "AppID");
            serializer.text(appId);
            serializer.endTag("", "AppID");

            serializer.startTag("", "ProgramId");
            serializer.text(programId);
            serializer.endTag("", "ProgramId");

            serializer.startTag("", "Timestamp");
            // Whole seconds since the epoch; the milliseconds are dropped, so 5999 ms gives 5.
            long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000; // s
            String timeStampStr = Long.valueOf(timeStamp).toString();
            serializer.text(timeStampStr);
            serializer.endTag("", "Timestamp");

            serializer.startTag("", "Signature");
            // The same timestamp string is written to Timestamp and signed, so the two always
            // match within one request.
            serializer.text(buildSignature(timeStampStr));
            serializer.endTag("", "Signature");

            serializer.startTag("", "programHash");
            serializer.text(filePath);
            serializer.endTag("", "programHash");

            serializer.startTag("", "imsi");
            serializer.text(imsi);
            serializer.endTag("", "imsi");

            serializer.startTag("", "imei");
            serializer.text(imei);
            serializer.endTag("", "imei");

            serializer.startTag("", "sidSignature");
            // A new SID is produced on every toString call and signed with appId by MMClientSDK.
            serializer.text(MMClientSDK.SIDSign(MMClientSDK.genSID(), appId));
            serializer.endTag("", "sidSignature");

            serializer.endTag("", "Trusted2AuthReq");
            serializer.endDocument();
        } catch (Exception e) {
            // Checked serializer exceptions are wrapped so toString can keep the Object signature.
            throw new RuntimeException(e);
        }
        return writer.toString();
    }
}

/*
 * Collects the inputs for one subscription through setters and, in toString, serializes them into
 * a Trusted2SubscribeReq XML document that BillingTask posts as the request body. BillingTask also
 * reads several values back to check the returned license and fill BillingOptions: the
 * certificate, sign source, order number, imsi, session id, count, and the trial and auto-renew
 * flags. The certificate, the order number and the two flags are not written into the XML.
 */
package com.zentezo.vending.billing;

import android.util.Xml;

import com.zentezo.vending.util.Encrypt;
import com.renlelio.wlan.MMClientSDK;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public final class SubscribeRequest {
    
    private String certificate;
    private String sessionId;
    private String checkId;
    private String checkAnswer;
    private String payPassword;
    /**
     * Defaults to one and is written unchanged as SubsNumb.
     */
    private int subscribeCount = 1;
    private String orderNo;
    /**
     * The sign source is used in three places: it signs the SID in the request, forms part of the
     * license decryption key, and is a field the license must match.
     */
    private String signSource;
    private String imei;
    private String imsi;
    private String appCode;
    /**
     * Neither flag is serialized. In BillingTask, trial blocks license storage and sets quantity
     * visibility, and autoRenew sets input visibility.
     */
    private boolean trial = false;
    private boolean autoRenew = false;
    
    public final void setSubscribeCount(int subscribeCount) {
        this.subscribeCount = subscribeCount;
    }

    public final void setImei(String imei) {
        this.imei = imei;
    }

    public final void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public final boolean isAutoRenew() {
        return autoRenew;
    }

    public final String getImsi() {
        return imsi;
    }

    public final void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public final void setTrial(boolean trial) {
        this.trial = trial;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSignSource() {
        return signSource;
    }

    public final void setCheckId(String checkId) {
        this.checkId = checkId;
    }

    public final int getSubscribeCount() {
        return subscribeCount;
    }

    public final void setCheckAnswer(String checkAnswer) {
        this.checkAnswer = checkAnswer;
    }


    public final String getOrderNo() {
        return orderNo;
    }

    public final void setPayPassword(String payPassword) {
        this.payPassword = payPassword;
    }

    public final String getCertificate() {
        return certificate;
    }

    public final void setSignSource(String signSource) {
        this.signSource = signSource;
    }

    public final void setAppCode(String appCode) {
        this.appCode = appCode;
    }
    
    public final boolean isTrial() {
        return trial;
    }

    public final void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public final void setCertificate(String certificate) {
        this.certificate = certificate;
    }    

    @Override
    public final String toString() {
        // Builds the document afresh on each call, so each call also runs genSID and SIDSign
        // again. All elements use the empty namespace, and the declaration names UTF-8 with
        // standalone set to true.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Trusted2SubscribeReq");
            serializer.startTag("", "MsgType");
            serializer.text("Trusted2SubscribeReq");
            serializer.endTag("", "MsgType");
            serializer.startTag("", "Version");
            serializer.text("1.0.0");
            serializer.endTag("", "Version");
            serializer.startTag("", "SessionID");
            serializer.text(sessionId);
            serializer.endTag("", "SessionID");
            serializer.startTag("", "CheckID");
            serializer.text(checkId);
            serializer.endTag("", "CheckID");
            serializer.startTag("", "CheckAnswer");
            serializer.text(checkAnswer);
            serializer.endTag("", "CheckAnswer");
            serializer.startTag("", "PayPwd");
            // The password is not sent as given: Encrypt.encryptPassword transforms it, with the
            // session id as its second argument.
            serializer.text(Encrypt.encryptPassword(payPassword, sessionId));
            serializer.endTag("", "PayPwd");
            serializer.startTag("", "SubsNumb");
            serializer.text(String.valueOf(subscribeCount));
            serializer.endTag("", "SubsNumb");
            serializer.startTag("", "programHash");
            // programHash is always sent as an empty element.
            serializer.text("");
            serializer.endTag("", "programHash");
            serializer.startTag("", "imsi");
            serializer.text(imsi);
            serializer.endTag("", "imsi");
            serializer.startTag("", "imei");
            serializer.text(imei);
            serializer.endTag("", "imei");
            serializer.startTag("", "sidSignature");
            // SIDSign receives a newly generated SID together with signSource.
            serializer.text(MMClientSDK.SIDSign(MMClientSDK.genSID(), this.signSource));
            serializer.endTag("", "sidSignature");
            serializer.endTag("", "Trusted2SubscribeReq");
            serializer.endDocument();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return writer.toString();
    }   
}

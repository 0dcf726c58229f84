/*
 * Runs one billing round trip off the caller's thread. It posts the serialized SubscribeRequest to
 * the configured URL, parses the reply into a BillResponse and branches on its result code. On
 * code "0" it pulls the encrypted authorization out of the raw reply, decrypts it and parses it as
 * a License. It then checks that license against the request and its signature, and may store it
 * in LicenseStore. On code "1" it builds BillingOptions and passes them on through the supplied
 * Message instead of calling the listener. Other codes and failures are reported through
 * listener.onBillingFinish.
 */
package com.zentezo.vending.billing;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.telephony.TelephonyManager;

import ccit.security.bssp.CAUtility;
import ccit.security.bssp.base.Base64;
import ccit.security.bssp.ex.CrypException;

import com.zentezo.vending.auth.License;
import com.zentezo.vending.auth.LicenseParser;
import com.zentezo.vending.auth.LicenseStore;
import com.zentezo.vending.util.Encrypt;
import com.zentezo.vending.util.NetworkConfig;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import mm.vending.OnBillingListener;
import mm.vending.OnBillingListener.StatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public final class BillingTask implements Runnable {

    /**
     * Receives the final status; on the code "1" path it is not called here but handed on inside
     * BillingOptions.
     */
    private OnBillingListener listener;
    private SubscribeRequest request;
    /**
     * Sent only on the code "1" path, with BillingOptions placed in its obj field.
     */
    private Message message;
    private Context context;
    
    public BillingTask(OnBillingListener listener, SubscribeRequest request,
            Message message, Context context) {
        this.listener = listener;
        this.request = request;
        this.message = message;
        this.context = context;
    }
        
    /**
     * Returns true only when the certificate check returns 0. A missing opening tag for either
     * element, or a CrypException, yields false. The signed content keeps its own
     * Signature_content tags, while the signature value excludes its tags. For example, with
     * "<Signature_content>X</Signature_content><SignatureValue>S</SignatureValue>" the content is
     * the whole first element and the value is "S".
     */
    private static boolean verifySignature(String xml, String certificate) {
        boolean verifyResult = false;
        NetworkConfig.log(0, "BillingThread", "verificationAuthSign certificate is: " + certificate);
        // 获取待签名内容
        int beginSignContent = xml.indexOf("<Signature_content>");
        // Adding the closing tag's length moves the end index just past that tag, so the substring
        // includes the closing tag in the signed content.
        int endSignContent = xml.indexOf("</Signature_content>") + "</Signature_content>".length();

        if (beginSignContent >= 0 ) {
            final String signContent = xml.substring(beginSignContent, endSignContent);
            NetworkConfig.log(0, "BillingThread", "verificationAuthSign signContent is: " + signContent);
            // 获取签名值
            final String beginSignValue = "<SignatureValue>";
            final String endSignValue = "</SignatureValue>";
            int beginSign = xml.indexOf(beginSignValue);
            if (beginSign >= 0) {
                int endSign = xml.indexOf(endSignValue);
                String signValue = xml.substring(beginSign + beginSignValue.length(), endSign);
                NetworkConfig.log(0, "BillingThread", "verificationAuthSign signValue is: " + signValue);

                try {
                    // The certificate, content and signature are all converted to bytes with the
                    // platform default charset before the check.
                    int ret = CAUtility.verifyWithCert(259,
                            certificate.getBytes(), signContent.getBytes(), signValue.getBytes());
                    NetworkConfig.log(0, "BillingThread", "verificationAuthSign verifyWithCert result is: " + ret);
                    if (ret == 0) {
                        verifyResult = true;
                    }
                } catch (CrypException e) {
                    NetworkConfig.logError("BillingThread", "verify failed", e);
                }
            }
        }
        return verifyResult;
    }
    
    @Override
    public final void run() {
        
        // A null client is reported as a network failure, and no request is built.
        final HttpClient client = NetworkConfig.createHttpClient(context);
        if (null == client) {
            NetworkConfig.log(2, "BillingThread", "network failed");
            listener.onBillingFinish(StatusCode.BILL_NETWORK_FAIL);
            return ;
        }
        final HttpPost post = new HttpPost(NetworkConfig.getAbiUrl(context));
        String str = null;
        try {
            // Serialization failures arrive wrapped in a RuntimeException and are reported as an
            // SDK error rather than a network one.
            str = request.toString();
        } catch (Exception e) {
            NetworkConfig.logError("BillingThread", "failed to make bill request", e);
            listener.onBillingFinish(StatusCode.BILL_SDK_ERROR);
            return;
        }
        try {
            final StringEntity entity = new StringEntity(str);
            NetworkConfig.log(0, "BillingThread", request.toString());
            post.setEntity(entity);
            final long t1 = System.currentTimeMillis();
            final HttpResponse response = client.execute(post);
            final long t2 = System.currentTimeMillis();
            NetworkConfig.log(0, "BillingThread", "Bill Req/Resp Time: " + (t2 - t1));
            final int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 is reported as a network failure without reading the body.
            if (status != HttpStatus.SC_OK) {
                NetworkConfig.log(2, "BillingThread", "http response status code is " + status);
                listener.onBillingFinish(StatusCode.BILL_NETWORK_FAIL);
                return;
            }
            // str is reused: from here on it holds the raw reply text, which the code "0" branch
            // searches for the authorization element.
            str = EntityUtils.toString(response.getEntity(),"utf-8");
            NetworkConfig.log(0, "BillingThread", str);
        } catch (Exception e) {
            NetworkConfig.logError("BillingThread", "network failed", e);
            listener.onBillingFinish(StatusCode.BILL_NETWORK_FAIL);
            return;
        }
        final BillResponse response;
        try {
            // The parser gets default-charset bytes of the UTF-8-decoded text, and any exception
            // it throws becomes a parse failure.
            response = ResponseParser.parseResponse(str.getBytes());
        } catch (Exception e) {
            NetworkConfig.logError("BillingThread", "parse failed", e);
            listener.onBillingFinish(StatusCode.BILL_PARSE_FAIL);
            return;
        }
        
        NetworkConfig.log(0, "BillingThread", "billing code: " + response.getResultCode());
        
        // Because the literal is compared against the code, a null result code matches no branch
        // and ends as an undefined error.
        if ("0".equals(response.getResultCode())) {
            final String begin = "<MM_User_Authorization>";
            final String end = "</MM_User_Authorization>";
            final int indexBegin = str.indexOf(begin);
            final int indexEnd = str.indexOf(end);
            String authorization = null;
            // Both tags must be present, in order. For
            // "<MM_User_Authorization>QUJD</MM_User_Authorization>", indexBegin is 0, the tag is
            // 23 characters long, and the text taken is "QUJD". An empty element is rejected the
            // same way as a missing one.
            if (indexBegin >= 0 && indexEnd >= indexBegin + begin.length()) {
                authorization = str.substring(indexBegin + begin.length(), indexEnd);
            }
            if (null == authorization || authorization.length() == 0) {
                NetworkConfig.log(2 , "BillingThread", "no license file");
                listener.onBillingFinish(StatusCode.BILL_PARSE_FAIL);
                return;
            }
            // 使用ndk解密license
            try {
                TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // The decryption key joins the request's sign source and the device subscriber id
                // with an ampersand; for example, "abc" and "123" give "abc&123".
                String password = request.getSignSource() + "&" + tm.getSubscriberId();
                // The authorization text is Base64-decoded before decryption, and a null result
                // from Encrypt.decrypt counts as failure.
                byte[] decryptResult = Encrypt.decrypt(Base64.decode(authorization.getBytes("utf-8")), new String(password));
                if (null == decryptResult) {
                    NetworkConfig.log(1, "BillingThread", "decrypt license file failure");
                    listener.onBillingFinish(StatusCode.BILL_PARSE_FAIL);
                    return;
                }
                // The decrypted bytes are wrapped back in the authorization tags, so str now holds
                // the license document that LicenseParser and verifySignature both read. The
                // encrypted authorization string is kept for storage.
                str = begin + new String(decryptResult) + end;
                NetworkConfig.log(0, "BillingThread", "after ndk decode: " + str);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                listener.onBillingFinish(StatusCode.BILL_PARSE_FAIL);
                return;
            }
            
            License license = null;
            // Each rejection from here on deletes any stored license for this sign source and
            // order number before reporting.
            LicenseStore licenseStore = new LicenseStore(context);
            try {
                license = LicenseParser.parse(str.getBytes(), "utf-8");
            } catch (Exception e) {
                NetworkConfig.logError("BillingThread", "", e);
                licenseStore.delete(request.getSignSource(), request.getOrderNo());
                listener.onBillingFinish(StatusCode.BILL_PARSE_FAIL);
                return;
            }
            if (license == null) {
                NetworkConfig.log(2, "BillingThread", "license parse result is empty");
                licenseStore.delete(request.getSignSource(), request.getOrderNo());
                listener.onBillingFinish(StatusCode.BILL_PARSE_FAIL);
                return;
            } else {
                // 校验订单号、计费点、imsi
                boolean isValidate = request.getOrderNo().equals(license.orderNo)
                                        && request.getSignSource().equals(license.signSource)
                                        && request.getImsi().equals(license.imsi);
                // All three fields must match exactly. The imsi compared here is the one set on
                // the request, while decryption used the subscriber id read from TelephonyManager.
                if (!isValidate) {
                    // 计费信息不匹配,无权使用
                    licenseStore.delete(request.getSignSource(), request.getOrderNo());
                    listener.onBillingFinish(StatusCode.BILL_INVALID_LICENSE);
                    return;
                }
                // 验证License签名
                if (!verifySignature(str, request.getCertificate())) {
                    // 验签失败,无权使用
                    licenseStore.delete(request.getSignSource(), request.getOrderNo());
                    listener.onBillingFinish(StatusCode.BILL_INVALID_LICENSE);
                    return;
                }
                // 判断试用时间
                final long expiryTime = license.expiryTime;
                Calendar c = Calendar.getInstance();
                final long currentTime = c.getTimeInMillis();
                // The license counts as expired once the current time reaches expiryTime, which is
                // compared directly with Calendar's epoch milliseconds.
                boolean isExpire = currentTime >= expiryTime;
                // An expired license is removed from the store, but the flow still goes on to
                // report SUCCEED.
                if (isExpire) {
                    // 试用期到期
                    licenseStore.delete(request.getSignSource(), request.getOrderNo());
                }
                // A license is stored only when debug mode is on, it has not expired and the
                // request is not a trial. What gets stored is the still-encrypted authorization
                // text, with the license's start and expiry times.
                if (NetworkConfig.getDebugMode() && !isExpire && !request.isTrial()) {
                    // 插入license
                    licenseStore.insert(request.getSignSource(), request.getOrderNo(), 
                                    authorization, license.startTime, license.expiryTime);
                }
            }
            listener.onBillingFinish(StatusCode.SUCCEED);
        } else if ("1".equals(response.getResultCode())) {
            BillingOptions options = new BillingOptions();
            // The image field is Base64 text, and its decoded bytes become the bitmap set on the
            // options.
            byte[] bytes = Base64.decode(response.getImage().getBytes());
            options.setImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            // Fields are mapped across: the reply message becomes the product id and the session
            // id the product name. The order number and certificate go into the extra info and
            // extra id. The trial and auto-renew flags set quantity and input visibility.
            options.setProductId(response.getMessage());
            options.setProductName(request.getSessionId());
            options.setListener(listener);
            options.setExtraInfo(request.getOrderNo());
            options.setExtraId(request.getCertificate());
            options.setQuantityVisible(request.isTrial());
            options.setQuantity(request.getSubscribeCount());
            options.setInputVisible(request.isAutoRenew());
            
            // The options, including the listener, go to the Message's target handler.
            message.obj = options;
            message.sendToTarget();
        } else if ("36".equals(response.getResultCode())) {  // 支付密码错误
            listener.onBillingFinish(StatusCode.BILL_PW_FAIL);
        } else if ("37".equals(response.getResultCode())) {
            listener.onBillingFinish(StatusCode.ORDERCOUNT_LIMIT);
        } else if ("14".equals(response.getResultCode())) {
            // 证书非法，需要重新申请证书
            NetworkConfig.saveCertValid(context, false);
            // The saved certificate-valid flag is cleared before the invalid-user status is
            // reported.
            listener.onBillingFinish(StatusCode.BILL_INVALID_USER);
        } else if ("13".equals(response.getResultCode())) {
            // CSSP服务器内部错误
            listener.onBillingFinish(StatusCode.BILL_INTERNAL_FAIL);
        } else if ("11".equals(response.getResultCode())) {
            // sessionId无效
            listener.onBillingFinish(StatusCode.BILL_INVALID_SESSION);
        } else if ("12".equals(response.getResultCode())) {
            // CSSP服务器繁忙
            listener.onBillingFinish(StatusCode.BILL_CSSP_BUSY);
        } else if ("15".equals(response.getResultCode())) {
            // 应用被停用
            listener.onBillingFinish(StatusCode.BILL_INVALID_APP);
        } else if ("16".equals(response.getResultCode())) {
            // 非法的license
            listener.onBillingFinish(StatusCode.BILL_LICENSE_ERROR);
        } else if ("17".equals(response.getResultCode())) {
            // 应用签名非法
            listener.onBillingFinish(StatusCode.BILL_INVALID_SIGN);
        } else if ("18".equals(response.getResultCode())) {
            // 用户无权购买
            listener.onBillingFinish(StatusCode.BILL_NO_ABILITY);
        } else if ("19".equals(response.getResultCode())) {
            // 应用不在用户已订购的应用列表中
            listener.onBillingFinish(StatusCode.BILL_NO_APP);
        } else {
            // 未定义的错误代码
            listener.onBillingFinish(StatusCode.BILL_UNDEFINED_ERROR);
        }
    }
}

package mm.vending;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;

import ccit.security.bssp.CAUtility;
import ccit.security.bssp.base.Base64;
import ccit.security.bssp.ex.CrypException;

import com.renlelio.wlan.MMClientSDK;
import com.zentezo.vending.auth.AuthNetworkClient;
import com.zentezo.vending.auth.AuthRequest;
import com.zentezo.vending.auth.AuthResponse;
import com.zentezo.vending.auth.License;
import com.zentezo.vending.auth.LicenseParser;
import com.zentezo.vending.billing.BillingOptions;
import com.zentezo.vending.billing.BillingTask;
import com.zentezo.vending.billing.PaymentDialog;
import com.zentezo.vending.billing.SubscribeRequest;
import com.zentezo.vending.copyright.CopyrightData;
import com.zentezo.vending.copyright.CopyrightFactory;
import com.zentezo.vending.util.Encrypt;
import com.zentezo.vending.util.NetworkConfig;

import java.io.IOException;

import org.apache.http.HttpHost;

/**
 * The SDK's entry: checks the user's identity, the application's copyright declaration and the
 * license of a pay code, and orders the pay code when the server says it is not ordered yet.
 */
public final class Purchase {
    /**
     * Sent as the mode argument of applySecCert.
     */
    private static final String ID_MODE = "1";
    /** IMSI prefixes of China Mobile (MCC 460, MNC 00, 02, 07). */
    private static final String[] CMCC_IMSI = { "46000", "46002", "46007" };

    /**
     * Must be an Activity whenever an order can show the payment dialog, because showPaymentDialog
     * casts it.
     */
    private Context context;
    private String appId;
    private String appKey;

    /**
     * @param context an Activity: the payment dialog is shown on it.
     * @param debug sets NetworkConfig's debug mode.
     */
    public Purchase(Context context, String appId, String appKey, boolean debug) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        NetworkConfig.setDebugMode(debug);
    }

    /**
     * Runs on a thread of its own. Every outcome reaches licenseListener, and when the license
     * answer says not ordered, the order goes on and its outcome reaches billingListener.
     */
    public void checkAndOrder(final String payCode, final int count,
            final OnLicenseListener licenseListener, final OnBillingListener billingListener) {
        // Each call starts a new thread, and the listeners are called on it. The exceptions are
        // the payment dialog's clicks, which run on the main thread, and the second submission,
        // which runs on a thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkAndOrderInThread(payCode, count, licenseListener, billingListener);
            }
        }).start();
    }

    private void checkAndOrderInThread(String payCode, int count,
            OnLicenseListener licenseListener, OnBillingListener billingListener) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSubscriberId();
        String imei = tm.getDeviceId();

        // A failing stage reports its status and stops, so later stages run only after SUCCEED.
        OnLicenseListener.StatusCode status = identify(imsi, licenseListener);
        if (status != OnLicenseListener.StatusCode.SUCCEED) {
            licenseListener.onLicenseFinish(status);
            return;
        }

        // When the declaration is null, its reason is read from the factory's static getStatus.
        CopyrightData copyright = new CopyrightFactory(context).getCopyright(appId, appKey);
        if (copyright == null) {
            licenseListener.onLicenseFinish(CopyrightFactory.getStatus());
            return;
        }
        authorize(copyright, payCode, count, imsi, imei, licenseListener, billingListener);
    }

    /**
     * Asks for the license of the pay code for the program of the declaration; the answer "not
     * ordered" starts the order.
     */
    void authorize(CopyrightData copyright, String payCode, int count, String imsi, String imei,
            OnLicenseListener licenseListener, OnBillingListener billingListener) {
        AuthRequest authRequest = new AuthRequest();
        authRequest.setPayCode(payCode);
        authRequest.setAppId(appId);
        // The program id from the declaration and the app key as signing key tie the license
        // request to this application.
        authRequest.setProgramId(copyright.getProgramId());
        authRequest.setSignKey(appKey);
        authRequest.setImsi(imsi);
        authRequest.setImei(imei);
        AuthNetworkClient authClient = new AuthNetworkClient(context);
        String licenseString = authClient.requestLicense(authRequest);
        // There are three outcomes. No text is a failure with the client's status. Text with
        // AUTH_NOT_FOUND is an authentication answer that opens an order. Any other text is a
        // license to verify.
        if (licenseString == null) {
            licenseListener.onLicenseFinish(authClient.getStatus());
        } else if (authClient.getStatus() == OnLicenseListener.StatusCode.AUTH_NOT_FOUND) {
            // The license listener hears AUTH_NOT_FOUND before the order starts, so a caller sees
            // this status even when the order later succeeds.
            licenseListener.onLicenseFinish(OnLicenseListener.StatusCode.AUTH_NOT_FOUND);
            order(licenseString, payCode, count, imsi, imei, billingListener);
        } else {
            licenseListener.onLicenseFinish(checkLicense(licenseString, payCode, imsi));
        }
    }

    /** Applies for the identity certificate when there is none or it was found invalid. */
    private OnLicenseListener.StatusCode identify(String imsi, OnLicenseListener licenseListener) {
        try {
            // Initialisation runs on every check, before the IMSI test.
            MMClientSDK.initialMMSDK(context, NetworkConfig.getServerHost(),
                    NetworkConfig.getServerPort());
        } catch (Exception e) {
            NetworkConfig.logError("Purchase", "initial failed", e);
            return OnLicenseListener.StatusCode.SUBSCRIBER_INIT_FAILURE;
        }
        boolean cmcc = false;
        // Tests all three prefixes; an IMSI beginning 46002 matches the second entry.
        for (String prefix : CMCC_IMSI) {
            cmcc |= imsi.startsWith(prefix);
        }
        if (!cmcc) {
            return OnLicenseListener.StatusCode.SUBSCRIBER_NOT_CMCC;
        }
        try {
            // When both the SDK's certificate check and the saved validity flag pass, the
            // application is skipped and neither apply callback runs.
            if (MMClientSDK.checkSecCert() && NetworkConfig.loadCertValid(context)) {
                return OnLicenseListener.StatusCode.SUCCEED;
            }
            // onAfterApply follows only a successful application; every failure below returns
            // without it.
            licenseListener.onBeforeApply();
            if (!MMClientSDK.genPKIKey()) {
                return OnLicenseListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED;
            }
            String proxyHost = NetworkConfig.getProxyHost(context);
            // With no proxy host, the proxy argument is null. Otherwise the host is used on port
            // 80. A new SID is generated for this application.
            int ret = MMClientSDK.applySecCert(MMClientSDK.genSID(), NetworkConfig.getServerHost(),
                    NetworkConfig.getServerPort(), appId, ID_MODE,
                    proxyHost == null ? null : new HttpHost(proxyHost, 80));
            // Any nonzero code is logged and mapped to SUBSCRIBER_NOT_IDENTIFIED.
            if (ret != 0) {
                NetworkConfig.log(2, "Purchase", "apply cert result " + ret);
                return OnLicenseListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED;
            }
            // The saved flag lets a later run skip the application, as long as checkSecCert also
            // passes.
            NetworkConfig.saveCertValid(context, true);
            licenseListener.onAfterApply();
            return OnLicenseListener.StatusCode.SUCCEED;
        } catch (IOException e) {
            NetworkConfig.logError("Purchase", "apply cert network failed", e);
            return OnLicenseListener.StatusCode.SUBSCRIBER_IDENTIFY_TIMEOUT;
        } catch (Exception e) {
            NetworkConfig.logError("Purchase", "apply cert failed", e);
            return OnLicenseListener.StatusCode.SUBSCRIBER_NOT_IDENTIFIED;
        }
    }

    /**
     * Checks a license the server granted, as BillingTask checks an ordered one: it is decrypted
     * with "payCode&imsi", must name this pay code and user, be signed with the store's
     * certificate and not be expired.
     */
    OnLicenseListener.StatusCode checkLicense(String licenseString, String payCode,
            String imsi) {
        String xml;
        License license;
        try {
            // The key is the pay code and IMSI joined by an ampersand: pay code P1 and IMSI 46000X
            // give P1&46000X. A null result is reported as a parse failure.
            byte[] plain = Encrypt.decrypt(Base64.decode(licenseString.getBytes("utf-8")),
                    payCode + "&" + imsi);
            if (plain == null) {
                return OnLicenseListener.StatusCode.AUTH_PARSE_FAIL;
            }
            // Wrapping gives the decrypted text a single root, so it parses as one document even
            // when it holds several top-level elements.
            xml = "<MM_User_Authorization>" + new String(plain, "utf-8") + "</MM_User_Authorization>";
            license = LicenseParser.parse(xml.getBytes("utf-8"), "utf-8");
        } catch (Exception e) {
            NetworkConfig.logError("Purchase", "license parse failed", e);
            return OnLicenseListener.StatusCode.AUTH_PARSE_FAIL;
        }
        // The license must name this pay code and IMSI, and its expiryTime in milliseconds must
        // lie after now. startTime is not checked.
        if (license == null || !payCode.equals(license.signSource) || !imsi.equals(license.imsi)
                || System.currentTimeMillis() >= license.expiryTime) {
            return OnLicenseListener.StatusCode.AUTH_VALIDATE_FAIL;
        }
        // The signed bytes are the first Signature_content element with its own tags, cut by text
        // position from the wrapped XML. The signature is the text between the first
        // SignatureValue tags.
        int begin = xml.indexOf("<Signature_content>");
        int end = xml.indexOf("</Signature_content>");
        int signBegin = xml.indexOf("<SignatureValue>");
        int signEnd = xml.indexOf("</SignatureValue>");
        // The end < begin test also rejects a closing tag that comes before its opening tag.
        if (begin < 0 || end < begin || signBegin < 0 || signEnd < signBegin) {
            return OnLicenseListener.StatusCode.AUTH_VALIDATE_FAIL;
        }
        int result;
        try {
            // 259 is CAUtility.SHA1_RSA, so this is a SHA1withRSA check against the Base64
            // certificate held by NetworkConfig.
            result = CAUtility.verifyWithCert(259, NetworkConfig.getCertificate().getBytes(),
                    xml.substring(begin, end + "</Signature_content>".length()).getBytes(),
                    xml.substring(signBegin + "<SignatureValue>".length(), signEnd).getBytes());
        } catch (CrypException e) {
            NetworkConfig.logError("Purchase", "verify failed", e);
            // An error while verifying counts as a bad signature, not as a separate status.
            result = 1;
        }
        return result == 0 ? OnLicenseListener.StatusCode.SUCCEED
                : OnLicenseListener.StatusCode.AUTH_VALIDATE_FAIL;
    }

    /**
     * Sends the order of the session the license answer opened. An answer asking for the check
     * code comes back through the handler, which shows the payment dialog.
     */
    private void order(String authXml, final String payCode, int count, final String imsi,
            final String imei, OnBillingListener billingListener) {
        AuthResponse authResponse;
        try {
            // The same parser reads the authentication answer for its SessionID and OrderID.
            authResponse = LicenseParser.parse(authXml.getBytes("utf-8"), "utf-8");
        } catch (Exception e) {
            NetworkConfig.logError("Purchase", "auth response parse failed", e);
            billingListener.onBillingFinish(OnBillingListener.StatusCode.BILL_PARSE_FAIL);
            return;
        }
        SubscribeRequest request = new SubscribeRequest();
        request.setSessionId(authResponse.getSessionId());
        request.setOrderNo(authResponse.orderNo);
        // The first submission sends an empty check id, check answer and pay password.
        request.setCheckId("");
        request.setCheckAnswer("");
        request.setPayPassword("");
        request.setSubscribeCount(count);
        fillRequest(request, payCode, imsi, imei);
        // The store certificate from NetworkConfig goes with this first submission; the second one
        // takes its certificate from the dialog instead.
        request.setCertificate(NetworkConfig.getCertificate());

        // The handler runs on the main looper, so the dialog is built on the UI thread.
        // handleMessage expects msg.obj to be BillingOptions.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                showPaymentDialog((BillingOptions) msg.obj, this, payCode, imsi, imei);
            }
        };
        // run is called directly, so the first submission happens on the worker thread and order
        // returns only after it ends.
        new BillingTask(billingListener, request, handler.obtainMessage(), context).run();
    }

    /**
     * Both submissions use this, so pay code, IMSI, IMEI and app id are the same in each.
     */
    private void fillRequest(SubscribeRequest request, String payCode, String imsi, String imei) {
        request.setSignSource(payCode);
        request.setImsi(imsi);
        request.setImei(imei);
        request.setAppCode(appId);
    }

    /**
     * Pay sends the check answer, password and quantity in a new BillingTask on its own thread;
     * cancel ends the order with BILL_CANCEL_FAIL.
     */
    private void showPaymentDialog(final BillingOptions options, final Handler handler,
            final String payCode, final String imsi, final String imei) {
        // Built on the main thread from the handler's message.
        final PaymentDialog paymentDialog = new PaymentDialog((Activity) context, options);
        final Dialog dialog = paymentDialog.createDialog();
        paymentDialog.setPayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SubscribeRequest request = new SubscribeRequest();
                // The second submission takes its values from the options and the dialog: the
                // session id from getProductName, the check id from getProductId, and the order
                // number and certificate from the dialog's extra fields.
                request.setSessionId(options.getProductName());
                request.setCheckId(options.getProductId());
                request.setCheckAnswer(paymentDialog.getAnswer());
                request.setPayPassword(paymentDialog.getPassword());
                // A quantity that is not a whole number makes parseInt throw before any request is
                // sent.
                request.setSubscribeCount(Integer.parseInt(paymentDialog.getQuantityText()));
                request.setOrderNo(paymentDialog.getExtraInfo());
                request.setCertificate(paymentDialog.getExtraId());
                request.setTrial(paymentDialog.isQuantityShown());
                // Trial and auto-renew come from the dialog's quantity visibility and the options'
                // input visibility.
                request.setAutoRenew(options.isInputVisible());
                fillRequest(request, payCode, imsi, imei);
                // This submission runs on its own thread and uses the same handler, so another
                // answer that asks for the check code can open the dialog again.
                new Thread(new BillingTask(options.getListener(), request,
                        handler.obtainMessage(), context)).start();
            }
        });
        paymentDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Cancel reports on the main thread, where the click arrives.
                options.getListener().onBillingFinish(OnBillingListener.StatusCode.BILL_CANCEL_FAIL);
            }
        });
        dialog.show();
    }
}

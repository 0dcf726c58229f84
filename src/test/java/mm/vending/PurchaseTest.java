/*
 * Tests the purchase flow of the vending code, used through MMpay and Purchase inside a freshly
 * built Sanguo activity, against the StandInServer's identity and store parts. Every license and
 * billing status goes into the outcomes list in arrival order, so the tests read results by index.
 * The helpers work together: waitFor polls while running the main looper; progress() gathers the
 * messages of every progress dialog shown; paymentDialog runs authorize on its own thread until
 * the payment dialog appears; and buttons walks that dialog's views to find the keypad. The tests
 * cover the full identity and declaration path, ordering through the payment dialog, SIM checks,
 * and a license signed by the wrong key.
 */
package mm.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ccit.security.bssp.base.Base64;

import com.calrania.sanguoagez.MMpay;
import com.calrania.sanguoagez.Sanguo;
import com.zentezo.vending.copyright.CopyrightData;
import com.zentezo.vending.copyright.CopyrightNetwork;
import com.zentezo.vending.copyright.CopyrightParser;
import com.zentezo.vending.util.Encrypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String IMSI = "460001234567890";
    private StandInServer server;
    /**
     * Set false when a test stops the server itself, so tearDown does not stop it a second time.
     */
    private boolean serverUp;
    private Sanguo app;
    /**
     * A copy-on-write list, since listeners add to it from worker threads while the test thread
     * reads it.
     */
    private final List<Object> outcomes = new CopyOnWriteArrayList<Object>();
    private final OnLicenseListener licenseListener = new OnLicenseListener() {
        public void onLicenseFinish(StatusCode status) {
            outcomes.add(status);
        }

        public void onBeforeApply() {
        }

        public void onAfterApply() {
        }
    };
    private final OnBillingListener billingListener = outcomes::add;

    @Before
    public void startApp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        serverUp = true;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name field is set directly so code that reads the active network's type name
        // sees "WIFI".
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        telephony().setSubscriberId(IMSI);
        telephony().setDeviceId("860000000000001");
        // Clears the static instance left by an earlier test before building a new activity.
        Sanguo.instance = null;
        app = Robolectric.buildActivity(Sanguo.class).setup().get();
        idle();
    }

    @After
    public void stopServer() {
        if (serverUp) {
            server.stop();
        }
    }

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static org.robolectric.shadows.ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 400 × 25 ms = 10 s, running the main looper so dialogs and posted callbacks
     * advance.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads every progress dialog shown so far, not only the latest, so messages from earlier
     * steps can still be checked.
     */
    private static List<String> progress() {
        List<String> texts = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                texts.add(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
            }
        }
        return texts;
    }

    /**
     * The identity certificate is applied for, the declaration fetched: its CIDC signature holds,
     * but its TAAC signature is not the store's (the stand-in has no store key), so it is refused.
     * With the store server down the next purchase ends in the network failure.
     */
    @Test
    public void purchaseItemsWalksThroughIdentityAndDeclaration() throws Exception {
        new MMpay().purchaseItems("order1", "sign1");
        // Waits for the final failure message, then checks that the earlier step messages were
        // each shown along the way.
        waitFor(() -> progress().contains("鉴权失败：版权声明校验失败"));
        assertTrue(progress().containsAll(java.util.Arrays.asList("授权检查进行中...",
                "正在申请身份凭证，请稍候...", "申请身份凭证完成，鉴权中，请稍候...")));
        // One certificate was issued and the only store request was the declaration request for
        // the app.
        assertEquals(1, server.identity.issuedCerts.size());
        assertEquals(1, server.store.requests.size());
        assertEquals("AppDeclarationReq", server.store.requests.get(0).get("MsgType"));
        assertEquals("1234567890", server.store.requests.get(0).get("AppID"));

        server.stop();
        serverUp = false;
        new MMpay().purchaseItems("order2", "sign2");
        waitFor(() -> progress().contains("鉴权失败：版权检查网络异常"));
        // With the server stopped, the second purchase fails on the network, and the issued
        // certificate count is still one.
        assertEquals(1, server.identity.issuedCerts.size());
    }

    /**
     * authorize runs on its own thread because it waits on the payment dialog. The exact-class
     * check on Dialog skips progress and alert dialogs, which are subclasses.
     */
    private Dialog paymentDialog(Purchase purchase, CopyrightData copyright) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        new Thread(() -> purchase.authorize(copyright, "5555502", 1, IMSI, "860000000000001",
                licenseListener, billingListener)).start();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().getClass() == Dialog.class);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Recursively maps each button's text to the button and records each button's parent once, in
     * the order found, so rows.get(0) is the first keypad row.
     */
    private static void buttons(View view, Map<String, Button> found, List<ViewGroup> rows) {
        if (view instanceof Button) {
            found.put(((Button) view).getText().toString(), (Button) view);
            if (!rows.contains(view.getParent())) {
                rows.add((ViewGroup) view.getParent());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found, rows);
            }
        }
    }

    /**
     * The license answer "not ordered" starts the order; the store's code-1 answer shows the
     * payment dialog. Its keypad edits the password; pay sends answer, encrypted password and
     * quantity in a second request, which the store refuses. Cancel ends in BILL_CANCEL_FAIL.
     */
    @Test
    public void notOrderedOrdersThroughThePaymentDialog() throws Exception {
        Purchase purchase = new Purchase(app, "1234567890", "ABCDEFGH", false);
        // Fetching the declaration here is store request 0, so the license request that follows is
        // request 1.
        CopyrightData copyright = CopyrightParser.parse(new CopyrightNetwork(app)
                .queryCopyright("1234567890", "ABCDEFGH").getBytes(), "utf-8");
        Dialog dialog = paymentDialog(purchase, copyright);
        assertEquals(OnLicenseListener.StatusCode.AUTH_NOT_FOUND, outcomes.get(0));
        Map<String, String> license = server.store.requests.get(1);
        assertEquals("Trusted2AuthReq", license.get("MsgType"));
        assertEquals(copyright.getProgramId(), license.get("ProgramId"));
        assertEquals("5555502", license.get("PayCode"));

        Map<String, Button> keys = new HashMap<String, Button>();
        List<ViewGroup> rows = new ArrayList<ViewGroup>();
        buttons(dialog.getWindow().getDecorView(), keys, rows);
        for (int d = 0; d < 10; d++) {
            assertTrue(keys.containsKey(String.valueOf(d)));
        }
        assertEquals(6, rows.get(0).getChildCount());
        // View id 1 is the password field and id 0 is the answer field filled with "5678" below.
        EditText password = (EditText) dialog.findViewById(1);
        // Digits append to the password, the delete key removes the last digit, and the clear key
        // empties it.
        keys.get("1").performClick();
        keys.get("2").performClick();
        keys.get("3").performClick();
        assertEquals("123", password.getText().toString());
        keys.get("删除").performClick();
        assertEquals("12", password.getText().toString());
        keys.get("清除").performClick();
        assertEquals("", password.getText().toString());
        // The password is left as "42", which is what the encrypted PayPwd should decrypt to.
        keys.get("4").performClick();
        keys.get("2").performClick();
        ((EditText) dialog.findViewById(0)).setText("5678");
        keys.get("支付").performClick();
        waitFor(() -> outcomes.size() == 2);
        assertEquals(OnBillingListener.StatusCode.BILL_NO_ABILITY, outcomes.get(1));
        // Request 2 is the order that brought up the dialog, with an empty answer; request 3 is
        // the pay request, which reuses its SessionID.
        Map<String, String> first = server.store.requests.get(2);
        Map<String, String> paid = server.store.requests.get(3);
        assertEquals("", first.get("CheckAnswer"));
        assertEquals(first.get("SessionID"), paid.get("SessionID"));
        assertEquals("5678", paid.get("CheckAnswer"));
        assertEquals("1", paid.get("SubsNumb"));
        // PayPwd is Base64 text of the password encrypted with the SessionID as key; decrypting it
        // gives back "42".
        assertEquals("42", new String(Encrypt.decrypt(Base64.decode(paid.get("PayPwd").getBytes()),
                paid.get("SessionID"))));

        dialog = paymentDialog(purchase, copyright);
        // Rescanning overwrites the map entries with the new dialog's buttons, so the cancel key
        // belongs to this dialog.
        buttons(dialog.getWindow().getDecorView(), keys, rows);
        keys.get("取消").performClick();
        assertEquals(OnBillingListener.StatusCode.BILL_CANCEL_FAIL, outcomes.get(outcomes.size() - 1));
        // The second authorize adds its license and order requests (4 and 5), and cancel sends
        // nothing, giving 6.
        assertEquals(6, server.store.requests.size());
    }

    /** The SIM decides first: none ends in SUBSCRIBER_INIT_FAILURE, another operator's in NOT_CMCC. */
    @Test
    public void identityNeedsAChinaMobileSim() throws Exception {
        Purchase purchase = new Purchase(app, "1234567890", "ABCDEFGH", false);
        // With no subscriber id the check fails at SIM setup; an id other than IMSI gives the
        // wrong-operator status.
        telephony().setSubscriberId(null);
        purchase.checkAndOrder("5555502", 1, licenseListener, billingListener);
        waitFor(() -> outcomes.size() == 1);
        telephony().setSubscriberId("460011234567890");
        purchase.checkAndOrder("5555502", 1, licenseListener, billingListener);
        waitFor(() -> outcomes.size() == 2);
        assertEquals("[SUBSCRIBER_INIT_FAILURE, SUBSCRIBER_NOT_CMCC]", outcomes.toString());
        // Both failures happen before any certificate request is sent.
        assertTrue(server.identity.certRequests.isEmpty());
    }

    /** A granted license that the store's certificate did not sign is refused. */
    @Test
    public void grantedLicenseMustBeSignedByTheStore() throws Exception {
        Purchase purchase = new Purchase(app, "1234567890", "ABCDEFGH", false);
        // The license grants the pay code to this IMSI from 0 to Long.MAX_VALUE, so its time
        // window cannot be why it is refused.
        String content = "<Signature_content><OrderID>1</OrderID><PayCode>5555502</PayCode><imsi>"
                + IMSI + "</imsi><StartTime>0</StartTime><EndTime>" + Long.MAX_VALUE
                + "</EndTime></Signature_content>";
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        // Signed with a freshly generated RSA key instead of the store's certificate key, which is
        // what makes validation fail.
        signer.initSign(java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(content.getBytes());
        String plain = content + "<SignatureValue>" + new String(Base64.encode(signer.sign()))
                + "</SignatureValue>";
        // The signed text is encrypted with "paycode&imsi" as key and Base64-encoded, so
        // checkLicense can decrypt it and reach the signature check.
        String license = new String(Base64.encode(new ccit.security.bssp.util.Encrypt()
                .encrypt("5555502&" + IMSI, plain.getBytes())));
        assertEquals(OnLicenseListener.StatusCode.AUTH_VALIDATE_FAIL,
                purchase.checkLicense(license, "5555502", IMSI));
    }
}

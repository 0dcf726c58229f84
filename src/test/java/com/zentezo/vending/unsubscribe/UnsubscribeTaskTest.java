/*
 * Checks that UnsubscribeTask sends nothing until an identity certificate exists, and that the
 * store's answer is reported through the listener once one does. The test sets the SIM ids, starts
 * a server, runs the task once without a certificate, then generates keys, applies for a
 * certificate and runs the task again. Each status goes into one outcomes list, and the store's
 * recorded request fields are checked.
 */
package com.zentezo.vending.unsubscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renlelio.wlan.MMClientSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mm.vending.OnUnsubscribeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTaskTest {

    /**
     * Without an identity certificate nothing is sent; with one the store answers that there is
     * no such order, which maps to UNSUB_NO_ORDER.
     */
    @Test
    public void unsubscribeNeedsIdentityAndMapsTheStoreAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setDeviceId("860000000000001");
        // Stopped in finally, so the server is shut down whether or not an assertion fails.
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // run() is called directly on the test thread, so each outcome is already in the list
            // when run() returns.
            List<OnUnsubscribeListener.StatusCode> outcomes = new ArrayList<OnUnsubscribeListener.StatusCode>();
            UnsubscribeRequest request = new UnsubscribeRequest("1234567890", "ABCDEFGH", "5555502");
            MMClientSDK.initialMMSDK(context, "api.store.example", "8089");
            new UnsubscribeTask(context, request, outcomes::add).run();
            assertTrue(server.store.requests.isEmpty());

            // The key pair must exist before applySecCert; the app id is passed as the uid, and 0
            // means the certificate was issued.
            MMClientSDK.genPKIKey();
            assertEquals(0, MMClientSDK.applySecCert(MMClientSDK.genSID(), "api.store.example", "8089",
                    "1234567890", "1", null));
            new UnsubscribeTask(context, request, outcomes::add).run();
            assertEquals("[SUBSCRIBER_NOT_IDENTIFIED, UNSUB_NO_ORDER]", outcomes.toString());
            Map<String, String> seen = server.store.requests.get(0);
            assertEquals("Trusted2UnsubscribeReq", seen.get("MsgType"));
            assertEquals("1234567890", seen.get("AppID"));
            assertEquals("5555502", seen.get("PayCode"));
            // A signature longer than 100 characters shows the request carried a real SID
            // signature rather than an empty or placeholder field.
            assertTrue(seen.get("sidSignature").length() > 100);
        } finally {
            server.stop();
        }
    }
}

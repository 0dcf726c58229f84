/*
 * Tests MMClientSDK's identity certificate against the StandInServer's identity part. setUp gives
 * the telephony service a fixed subscriber and device id, points the SDK at the local host and
 * port, and generates the key pair, which must exist before applySecCert. One test applies for a
 * certificate and checks that SID signatures verify against the issued certificate. The other
 * shows how busy answers are retried, counting the requests the identity side recorded.
 */
package com.renlelio.wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import ccit.security.bssp.CAUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.server.IdentityServerStandIn;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MMClientSDKTest {
    private static final String HOST = "127.0.0.1";
    private static final String PORT = String.valueOf(StandInServer.PORT);
    private static final String IMSI = "460001234567890";
    private static final String APPUID = "300002";
    private StandInServer server;
    private IdentityServerStandIn identity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        identity = server.identity;
        Application app = RuntimeEnvironment.getApplication();
        // The SDK reads the subscriber and device ids from the telephony service, so they are set
        // before initialisation.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSubscriberId(IMSI);
        phone.setDeviceId("860000000000001");
        MMClientSDK.initialMMSDK(app, HOST, PORT);
        assertTrue(MMClientSDK.genPKIKey());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Applies for a certificate with a freshly made SID and returns the SDK's result code: 0 on
     * success, and 7 is the busy result asserted below.
     */
    private static int apply() throws Exception {
        return MMClientSDK.applySecCert(MMClientSDK.genSID(), HOST, PORT, APPUID, "1", null);
    }

    @Test
    public void appliesForCertificateThenSignsSids() throws Exception {
        assertFalse(MMClientSDK.checkSecCert());
        assertEquals(0, apply());
        assertTrue(MMClientSDK.checkSecCert());
        // The certificate request carries the MD5 of the IMSI, not the IMSI itself.
        assertTrue(identity.certRequests.get(0).contains("<imsi>" + MMClientSDK.md5Algorithm(IMSI) + "</imsi>"));

        String sid = MMClientSDK.genSID();
        String sign = MMClientSDK.SIDSign(sid, APPUID);
        // The signed data is the SID followed directly by the app uid, and verifyWithCert
        // returning 0 means the signature matched the issued certificate.
        assertEquals(0, CAUtility.verifyWithCert(259, identity.issuedCerts.get(0).getBytes(),
                (sid + APPUID).getBytes("UTF-8"), sign.getBytes()));
    }

    /** Busy (7) is asked again twice, 3 s apart, then reported; a later success on a retry keeps the certificate. */
    @Test
    public void busyAnswerIsRetriedTwice() throws Exception {
        // Before any certificate exists, SIDSign answers "0" instead of a signature.
        assertEquals("0", MMClientSDK.SIDSign(MMClientSDK.genSID(), APPUID));
        // Three busy answers cover the first try and both retries, so the result is 7, after 3
        // requests, with no certificate kept.
        identity.busyAnswers = 3;
        assertEquals(7, apply());
        assertEquals(3, identity.certRequests.size());
        assertFalse(MMClientSDK.checkSecCert());

        // Two busy answers leave the second retry to succeed: result 0, and 3 more requests for a
        // total of 6.
        identity.busyAnswers = 2;
        assertEquals(0, apply());
        assertEquals(6, identity.certRequests.size());
        assertTrue(MMClientSDK.checkSecCert());
    }
}

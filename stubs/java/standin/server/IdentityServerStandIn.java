/*
 * Stand-in: the identity server's routes of StandInServer (/mmwlan/...). The real server issues
 * the certificates MMClientSDK asks for; this one plays it on loopback:
 * - /mmwlan/applySecCertForAPP takes <request><sid/><appuid/><pubkey/><imsi/></request> and
 *   answers <response><result>0</result><errormsg/><cert/><encKey/></response> with an X.509
 *   certificate (Base64 DER) it signs with its own CA key for the public key it was sent
 *   (subject C=CN, CN=<imsi MD5>, SERIALNUMBER=<time>, one year) and a random dynamic key
 *   encrypted to that key (RSA PKCS#1, Base64). A key it can't read is answered with result 1.
 * - /mmwlan/reqDynamicKey takes <dynKeyReq><imsi/><appid/><tempPubkey/></dynKeyReq> and answers
 *   <response><result>0</result><errormsg/><encDynKey/></response> the same way.
 * Tests may set busyAnswers: that many next certificate requests are answered result 7 (busy).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class IdentityServerStandIn implements HttpHandler {
    /** The CA's name, as in the certificates the client was built against. */
    public static final String CA_NAME = "C=CN, CN=个人ca";
    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;

    /** This many next certificate requests are answered with result 7 (system busy). */
    public volatile int busyAnswers;
    /** The bodies of the certificate requests received, in order. */
    public final List<String> certRequests = new CopyOnWriteArrayList<String>();
    /** The certificates issued (Base64 DER), in order. */
    public final List<String> issuedCerts = new CopyOnWriteArrayList<String>();
    /** The bodies of the dynamic key requests received, in order. */
    public final List<String> dynamicKeyRequests = new CopyOnWriteArrayList<String>();

    private final SecureRandom random = new SecureRandom();
    private KeyPair caKey;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = new String(StandInServer.body(exchange), "UTF-8");
        String answer;
        if (path.equals("/mmwlan/applySecCertForAPP")) {
            certRequests.add(request);
            answer = applyCert(request);
        } else if (path.equals("/mmwlan/reqDynamicKey")) {
            dynamicKeyRequests.add(request);
            answer = dynamicKey(request);
        } else {
            StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StandInServer.reply(exchange, 200, "text/xml", answer.getBytes("UTF-8"));
    }

    private synchronized String applyCert(String request) {
        if (busyAnswers > 0) {
            busyAnswers--;
            return "<response><result>7</result><errormsg>system busy</errormsg></response>";
        }
        try {
            PublicKey key = readKey(tag(request, "pubkey"));
            if (caKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024, random);
                caKey = generator.generateKeyPair();
            }
            long now = System.currentTimeMillis();
            String serial = String.valueOf(now);
            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            generator.setSerialNumber(BigInteger.valueOf(now));
            generator.setIssuerDN(new X509Name(CA_NAME));
            generator.setSubjectDN(new X509Name("C=CN, CN=" + tag(request, "imsi") + ", SERIALNUMBER=" + serial));
            generator.setNotBefore(new Date(now - 60000));
            generator.setNotAfter(new Date(now + YEAR_MILLIS));
            generator.setPublicKey(key);
            generator.setSignatureAlgorithm("SHA1withRSA");
            generator.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(KeyUsage.digitalSignature));
            X509Certificate cert = generator.generate(caKey.getPrivate(), random);
            String certText = Base64.getEncoder().encodeToString(cert.getEncoded());
            issuedCerts.add(certText);
            return "<response><result>0</result><errormsg></errormsg><cert>"
                    + certText + "</cert><encKey>"
                    + encryptedKey(key) + "</encKey></response>";
        } catch (Exception e) {
            return "<response><result>1</result><errormsg>" + e.getClass().getSimpleName() + "</errormsg></response>";
        }
    }

    private String dynamicKey(String request) {
        try {
            return "<response><result>0</result><errormsg></errormsg><encDynKey>"
                    + encryptedKey(readKey(tag(request, "tempPubkey"))) + "</encDynKey></response>";
        } catch (Exception e) {
            return "<response><result>1</result><errormsg>" + e.getClass().getSimpleName() + "</errormsg></response>";
        }
    }

    /** A random 16-byte key encrypted to the public key, Base64. */
    private String encryptedKey(PublicKey key) throws Exception {
        byte[] dynKey = new byte[16];
        random.nextBytes(dynKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(dynKey));
    }

    private static PublicKey readKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /** The text of the first <name> element, "" when there is none. */
    private static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end).trim();
    }
}

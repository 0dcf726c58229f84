/*
 * Checks CAUtility.verifyWithCert against a self-signed RSA certificate built in the test. A
 * SHA1withRSA signature over one text must give 0, the same signature over a changed text must
 * give a nonzero result, and bytes that are not a certificate must raise CrypException.
 */
package ccit.security.bssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ccit.security.bssp.base.Base64;
import ccit.security.bssp.ex.CrypException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class CAUtilityTest {

    @Test
    public void verifyWithCertAcceptsGoodSignatureOnlyForTheSignedText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator certs = new X509V3CertificateGenerator();
        certs.setSerialNumber(BigInteger.ONE);
        certs.setIssuerDN(new X509Name("CN=test"));
        certs.setSubjectDN(new X509Name("CN=test"));
        // The validity runs from the epoch to one day (86400000 ms) after now, so the certificate
        // is in date whenever the test runs.
        certs.setNotBefore(new Date(0));
        certs.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certs.setPublicKey(pair.getPublic());
        certs.setSignatureAlgorithm("SHA1withRSA");
        // The certificate's DER bytes here and the raw signature below are both Base64-encoded
        // before they reach verifyWithCert.
        byte[] cert = Base64.encode(certs.generate(pair.getPrivate()).getEncoded());
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("<Signature_content>ok</Signature_content>".getBytes());
        byte[] sign = Base64.encode(signer.sign());

        // 259 is the same in all three calls, so only the text, signature and certificate vary
        // between them.
        assertEquals(0, CAUtility.verifyWithCert(259, cert, "<Signature_content>ok</Signature_content>".getBytes(), sign));
        assertNotEquals(0, CAUtility.verifyWithCert(259, cert, "<Signature_content>ko</Signature_content>".getBytes(), sign));
        try {
            CAUtility.verifyWithCert(259, "not a certificate".getBytes(), "x".getBytes(), sign);
            // Reaching this line means the malformed certificate was accepted, which fails the
            // test.
            throw new AssertionError("no CrypException");
        } catch (CrypException expected) {
        }
    }
}

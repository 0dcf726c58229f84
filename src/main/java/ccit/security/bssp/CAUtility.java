package ccit.security.bssp;

import ccit.security.bssp.base.Base64;
import ccit.security.bssp.ex.CrypException;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Signature checks against an X.509 certificate.
 */
public class CAUtility {

    /** Signature algorithms: RSA with MD2, MD5 or SHA-1. */
    public static final int MD2_RSA = 257;
    public static final int MD5_RSA = 258;
    public static final int SHA1_RSA = 259;

    private static final String[] NAMES = { "MD2withRSA", "MD5withRSA", "SHA1withRSA" };

    /**
     * Verifies a signature with the public key of a certificate.
     *
     * @param alg       signature algorithm (SHA1_RSA ...)
     * @param cert      the certificate, Base64 text of its DER form
     * @param data      the signed data
     * @param signature the signature, Base64 text
     * @return 0 when the signature verifies, 1 when it does not
     * @throws CrypException when the algorithm is unknown or the certificate or signature can't be read
     */
    public static int verifyWithCert(int alg, byte[] cert, byte[] data, byte[] signature) throws CrypException {
        if (alg < MD2_RSA || alg > SHA1_RSA) {
            throw new CrypException("unknown signature algorithm " + alg);
        }
        if (cert == null || data == null || signature == null) {
            throw new CrypException("null argument");
        }
        try {
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(cert)));
            Signature verifier = Signature.getInstance(NAMES[alg - MD2_RSA]);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            return verifier.verify(Base64.decode(signature)) ? 0 : 1;
        } catch (Exception e) {
            throw new CrypException("verify failed: " + e.getMessage(), e);
        }
    }
}

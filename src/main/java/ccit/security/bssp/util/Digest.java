package ccit.security.bssp.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests. The algorithm numbers: 1 MD2, 2 MD5, 3 SHA-1.
 */
public class Digest {

    public static final int MD2 = 1;
    public static final int MD5 = 2;
    public static final int SHA1 = 3;

    static final String[] NAMES = { null, "MD2", "MD5", "SHA-1" };

    /** Digest of the data with the numbered algorithm; null when the number is unknown. */
    public static byte[] digest(byte[] data, int algorithm) {
        if (data == null || algorithm < MD2 || algorithm > SHA1) {
            return null;
        }
        try {
            return MessageDigest.getInstance(NAMES[algorithm]).digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static byte[] digestWithMD5(byte[] data) {
        return digest(data, MD5);
    }

    /** MD5 of the text's bytes in the platform encoding. */
    public static byte[] digestWithMD5(String data) {
        return data == null ? null : digest(data.getBytes(), MD5);
    }
}

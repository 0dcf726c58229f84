/*
 * Wraps the Bouncy Castle Base64 coder so callers turn byte arrays into Base64 text bytes and
 * back.
 */
package ccit.security.bssp.base;

/**
 * Base64 text coding of byte arrays.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}

package ccit.security.bssp.ex;

/**
 * Thrown by the crypto library when its input can't be used (bad certificate, unknown algorithm).
 */
public class CrypException extends Exception {

    private static final long serialVersionUID = 1L;

    public CrypException(String message) {
        super(message);
    }

    public CrypException(String message, Throwable cause) {
        super(message, cause);
    }
}

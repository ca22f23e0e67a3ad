/*
 * Lazily creates one shared session in a synchronized getInstance; its fields are plain public
 * values that callers set and read.
 */
package app.support;

/**
 * The payment session shared by PayPalService and the REST client: the user's access token, the
 * pending authorization request and when the server last answered.
 */
public final class SessionState {
    private static SessionState instance;

    public long lastResponseTime;
    public Grant token;
    public Grant request;

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /** Something granted by the server until a point in time. */
    public static final class Grant {
        public final long expiresAt;

        public Grant(long expiresAt) {
            this.expiresAt = expiresAt;
        }

        public boolean isValid() {
            // Valid strictly before the expiry: with expiresAt 5000, time 4999 is valid and 5000
            // is already expired.
            return System.currentTimeMillis() < expiresAt;
        }

        public boolean isExpired() {
            return !isValid();
        }
    }
}

/*
 * Immutable holder of the user agent and version given at construction; both are kept exactly as
 * passed, nulls included.
 */
package app.support;

/** The app that uses the REST client: its user agent and version. */
public final class ClientInfo {
    private final String userAgent;
    private final String version;

    public ClientInfo(String userAgent, String version) {
        this.userAgent = userAgent;
        this.version = version;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getVersion() {
        return version;
    }
}

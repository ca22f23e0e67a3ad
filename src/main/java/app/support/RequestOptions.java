/*
 * Bundles what a request needs in order to be built. type, token and payload are fixed at
 * construction, while alternate starts false and can be set afterwards.
 */
package app.support;

/**
 * What to send: the request kind, the user's token and the JSON payload. Alternate requests
 * (tracking) go out on their own client and nobody waits for their answer.
 */
public final class RequestOptions {
    public final RequestType type;
    public final String token;
    public final String payload;
    public boolean alternate;

    public RequestOptions(RequestType type, String token, String payload) {
        this.type = type;
        this.token = token;
        this.payload = payload;
    }
}

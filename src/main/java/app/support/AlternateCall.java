/*
 * Builds its URL through StandardCall.endpoint using the options' type. It passes a null
 * authorization, so no Authorization header is set, and then copies the options' payload.
 */
package app.support;

/**
 * A tracking request: no token, sent on the REST client's second HTTP client, and nobody waits
 * for its answer.
 */
public final class AlternateCall extends ApiRequest {

    public AlternateCall(String name, RequestManager manager, ClientInfo appInfo, ConfigProvider settings,
            RequestOptions options) {
        // The manager is passed as the sink that hears of the answer.
        super(options.type, StandardCall.endpoint(name, settings, options.type), manager, appInfo, settings, null);
        payload = options.payload;
    }
}

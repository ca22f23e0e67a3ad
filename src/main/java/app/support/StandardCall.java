/*
 * Resolves the endpoint URL for the request kind before handing everything to BearerJsonRequest,
 * then sets the payload.
 */
package app.support;

import com.paypal.android.sdk.k;

/**
 * An API request with the user's bearer token, to the endpoint of its kind in the named
 * environment ("live", else the sandbox).
 */
public final class StandardCall extends BearerJsonRequest {

    public StandardCall(String name, RequestManager manager, ClientInfo appInfo, ConfigProvider settings,
            RequestOptions options) {
        super(options.type, endpoint(name, settings, options.type), manager, appInfo, settings, options.token);
        // Set after the superclass constructor has run, so that constructor works without the
        // payload.
        payload = options.payload;
    }

    static String endpoint(String name, ConfigProvider settings, RequestType type) {
        // Only the exact name "live" picks the live environment; any other name, null included,
        // falls to the sandbox. A kind with no entry gives a null URL.
        k environment = "live".equals(name) ? settings.getLiveEnvironment() : settings.getSandboxEnvironment();
        return (String) ((EndpointConfig) environment).endpoints.get(type.name());
    }
}

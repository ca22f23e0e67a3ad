/*
 * Builds the live and sandbox environments once, when the provider is made. Each maps every
 * request kind's name to a URL under the server named by the system property, so a later change to
 * the property is not seen.
 */
package app.support;

import com.paypal.android.sdk.k;

import java.util.HashMap;
import java.util.Locale;

/**
 * The REST client's settings. Its environments' endpoints lie under the server named by the
 * system property "paypal.rest.url", one path per environment and request kind, e.g.
 * http://127.0.0.1:8080/sandbox/LoginRequest.
 */
public final class SettingsProvider implements ConfigProvider {
    public static final String SERVER_SETTING = "paypal.rest.url";

    private final k live = environment("live");
    private final k sandbox = environment("sandbox");

    private static EndpointConfig environment(String name) {
        EndpointConfig environment = new EndpointConfig();
        environment.name = name;
        environment.endpoints = new HashMap();
        // One endpoint per RequestType value, keyed by its name, which is how
        // StandardCall.endpoint looks them up.
        for (RequestType type : RequestType.values()) {
            environment.endpoints.put(type.name(), System.getProperty(SERVER_SETTING) + "/" + name + "/" + type.name());
        }
        return environment;
    }

    @Override
    public k getLiveEnvironment() {
        return live;
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public k getSandboxEnvironment() {
        return sandbox;
    }

    /** The texts come in the language of the device already. */
    @Override
    public String translate(String title) {
        return title;
    }
}

/*
 * Base for JSON REST requests. The constructor fixes the type and URL, stores the sink as callback
 * and fills the headers. describe gives a "TYPE url" label, and parse turns the received body into
 * a JSONObject.
 */
package app.support;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST request of one kind to one URL, with its headers and JSON payload; the sink hears of its
 * answer, which parses into a JSON object.
 */
public abstract class ApiRequest extends RestRequest {
    public final RequestType type;
    public final String url;
    /**
     * A LinkedHashMap keeps insertion order, so Authorization (when present) always comes before
     * Accept-Language.
     */
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    public String payload;
    public JSONObject result;

    public ApiRequest(RequestType type, String url, ResultSink sink, ClientInfo appInfo,
            ConfigProvider configProvider, String authorization) {
        this.type = type;
        this.url = url;
        this.callback = sink;
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        // The locale's underscore form becomes the hyphenated header form; for example en_US
        // becomes en-US.
        headers.put("Accept-Language", configProvider.getLocale().toString().replace("_", "-"));
    }

    @Override
    public String describe() {
        return type + " " + url;
    }

    @Override
    public void parse() throws Exception {
        // Text that is not a JSON object makes the constructor throw JSONException, and result
        // then keeps its earlier value.
        result = new JSONObject(body);
    }
}

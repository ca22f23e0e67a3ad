/*
 * A payment step that sends one HTTP request to a stored URL, using named parameters that can be
 * set at any time before processing. It reuses HttpTask's execute for a single try. The step can
 * be rebuilt from a bundle and written back to one, parameters included.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;

/**
 * Requests a URL, over the mobile network while the processor holds it, so that the operator sees
 * the subscriber; the reply only has to be 200.
 */
public class NetworkAction extends HttpTask implements PaymentHandler {
    private final String name;
    private final String url;
    /**
     * Keyed by parameter name, so setParam replaces an earlier parameter of the same name.
     */
    private final HashMap<String, RequestParam> params = new HashMap<String, RequestParam>();

    public NetworkAction(Context context, Bundle bundle) {
        super(context);
        name = bundle.getString("com.fortumo.android.bundle.NAME");
        url = bundle.getString("com.fortumo.android.bundle.URL");
        // Reads the map that toBundle stores under the same key; when the key is absent, the step
        // starts with no parameters.
        HashMap saved = (HashMap) bundle.getSerializable("com.fortumo.android.bundle.PARAMS");
        if (saved != null) {
            params.putAll(saved);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void process(ServiceConfig config, Payment payment, Map extraParams, PaymentProcessor.PaymentListener listener) throws FetchException {
        Map<String, String> values = new HashMap<String, String>();
        // Parameters without a value are left out of the request instead of being sent empty.
        for (RequestParam f : params.values()) {
            if (f.getValue() != null) {
                values.put(f.getName(), f.getValue());
            }
        }
        // A single GET try with a 20000 ms timeout and no retry delay; the host is replaced by the
        // server setting when that is set.
        Response response = execute(new Request(createUriBuilder(url).build().toString(), values, 1, 20000, 0));
        // Anything other than an exact 200 fails the step with code 8, including a redirect or a
        // 204, as does a send error.
        if (response.error != null || response.status != 200) {
            throw new FetchException(true, 8, "Network action " + name + " failed");
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("com.fortumo.android.bundle.TYPE", "network");
        b.putString("com.fortumo.android.bundle.NAME", name);
        b.putString("com.fortumo.android.bundle.URL", url);
        // Stores the whole parameter map, set values included, so the constructor restores them.
        b.putSerializable("com.fortumo.android.bundle.PARAMS", params);
        return b;
    }

    @Override
    public void setParam(RequestParam param) {
        // Stores the parameter even if its value is still null; process skips it until a value is
        // set.
        params.put(param.getName(), param);
    }
}

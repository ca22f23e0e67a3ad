/*
 * Builds one HTTP request as a step of a payment flow, sends it, and for response types 1 and 3
 * parses the reply into a payment code, a follow-up action and texts. Params live in a sorted,
 * case-insensitive map keyed by name. setParam declares them, and process fills the declared but
 * empty ones from the payment, service, device and extra params, then sends the non-empty ones
 * plus an optional signature. toBundle and the Bundle constructor use the same keys, so an action
 * can be stored and rebuilt.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import mobilepayment.Statistics;
import payment.lib.DeviceInfo;
import payment.lib.FetchException;
import payment.lib.HashUtil;
import payment.lib.HttpTask;
import payment.lib.Logger;
import payment.lib.PaymentStatusParser;

@SuppressWarnings("unchecked")
public class HttpAction extends HttpTask implements PaymentHandler {

    /**
     * Set by a "sig" param or by the bundle flag; when true, process adds a "sig" value computed
     * from the params.
     */
    private boolean signatureRequired = false;
    private String errorText = null;
    private String responseText = null;
    private int responseType;
    private String actionName;
    /**
     * Volatile. It is true from just before the request is sent until parsing ends, and cancel
     * forwards to HttpTask only while it is true.
     */
    volatile private boolean running;
    /**
     * Stays null until a type 1 or type 3 response is parsed, and is then whatever the parser
     * returned.
     */
    private PaymentHandler nextAction = null;
    private String url;
    private String method;
    private Context context;
    /**
     * Case-insensitive ordering means "Device_ID" and "device_id" name the same param. Iteration
     * is alphabetical without regard to case, which fixes the order of the signature string.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    public HttpAction(Context context, ServiceConfig service, String url, String method, String actionName, int responseType) {
        super(context);
        Logger.log.info("New httpAction[" + method + ", " + url + "]");
        this.url = url;
        this.method = method;
        this.context = context;
        this.actionName = actionName;
        this.responseType = responseType;
        // For response type 3, device_id (required) and payment_code (optional) are always
        // declared with no value, so process fills them from the device and the payment.
        if (responseType == 3) {
            setParam(new RequestParam("device_id", null, true, null));
            setParam(new RequestParam("payment_code", null, false, null));
        }
    }

    public String getErrorText() {
        return errorText;
    }

    public String getResponseText() {
        return responseText;
    }

    public PaymentHandler getNextAction() {
        return nextAction;
    }

    public RequestParam getParam(String name) {
        return (RequestParam) params.get(name);
    }

    /**
     * The response type defaults to 1 when it is absent. A bundle without the params map fails
     * with a NullPointerException at the copy loop below.
     */
    public HttpAction(Context context, ServiceConfig service, Bundle params) {
        this(context, service, params.getString("com.fortumo.android.bundle.URL"), params.getString("com.fortumo.android.bundle.METHOD"), params.getString("com.fortumo.android.bundle.NAME"), params.getInt("com.fortumo.android.bundle.RESPONSE_TYPE",
                1));
        this.signatureRequired = params.getBoolean("com.fortumo.android.bundle.SIGNATURE", false);
        // Entries go straight into the map, skipping setParam's "sig" handling. They replace
        // same-named params the delegated constructor declared for response type 3.
        HashMap tmp = (HashMap) params.getSerializable("com.fortumo.android.bundle.PARAMS");
        for (Object key : tmp.keySet()) {
            this.params.put(key, tmp.get(key));
        }
    }

    /**
     * A later param with the same name, in any case, replaces the earlier one. A "sig" param is
     * never stored: its value is dropped and it only switches signing on.
     */
    public final void setParam(RequestParam param) {
        Logger.log.info("trying to add param " + param.getName() + " = " + param.getValue());
        if ("sig".equalsIgnoreCase(param.getName())) {
            Logger.log.info("For this action should be computed signature.");
            this.signatureRequired = true;
        } else {
            Logger.log.info("Added param " + param.getName() + " = " + param.getValue());
            params.put(param.getName(), param);
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("com.fortumo.android.bundle.URL", url);
        b.putString("com.fortumo.android.bundle.METHOD", method);
        b.putString("com.fortumo.android.bundle.NAME", actionName);
        b.putString("com.fortumo.android.bundle.TYPE", "http_request");
        b.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", responseType);
        b.putBoolean("com.fortumo.android.bundle.SIGNATURE", signatureRequired);

        // The copy is a plain HashMap, the type the Bundle constructor casts back to. Putting
        // those entries into a new params map restores the case-insensitive order.
        HashMap tmp = new HashMap(params.size());
        for (Object key : params.keySet()) {
            tmp.put(key, params.get(key));
        }
        b.putSerializable("com.fortumo.android.bundle.PARAMS", tmp);
        return b;
    }

    @Override
    public String getName() {
        return actionName;
    }

    /**
     * Fills only params that are already declared and still empty. It never adds a param or
     * overwrites a set value, so values set with setParam take precedence over these defaults.
     */
    private void setParamIfEmpty(String key, String value) {
        RequestParam param = (RequestParam) params.get(key);
        if (param != null && TextUtils.isEmpty(param.getValue())) {
            param.setValue(value);
        }
    }

    /**
     * Throws FetchException on a transport error, a non-200 status, a missing body, or an
     * IOException while parsing.
     */
    @Override
    public void process(ServiceConfig service, Payment payment, Map extraParams, PaymentProcessor.PaymentListener handler) throws FetchException {
        Logger.log.info("HttpAction act()");
        String code = null;
        // Initialize payment parameters
        setParamIfEmpty("network_type", DeviceInfo.getConnectionType(this.context));
        setParamIfEmpty("service_id", payment.getServiceId());
        setParamIfEmpty("payment_code", payment.getPaymentCode());
        setParamIfEmpty("price_code", payment.getPriceCode());
        setParamIfEmpty("product_name", payment.getProductName());
        setParamIfEmpty("service_name", service.getName());
        setParamIfEmpty("user_id", payment.getUserId());
        // Locale.ENGLISH keeps a dot as the decimal separator, so a multiplier of 1.5 becomes
        // "1.50" on every device locale.
        setParamIfEmpty("multiplier", String.format(Locale.ENGLISH, "%.2f", payment.getMultiplier()));
        setParamIfEmpty("channel_id", Statistics.getApkSource(this.context));
        setParamIfEmpty("device_id", DeviceInfo.getDeviceId(this.context));
        setParamIfEmpty("price_amount", payment.getPriceAmount());
        setParamIfEmpty("price_currency", payment.getPriceCurrency());
        // Extra params follow the same rule: an extra key with no declared param, or with a param
        // that already has a value, is ignored.
        if (extraParams != null) {
            for (Iterator<Map.Entry<String, String>> it = extraParams.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> entry = it.next();
                setParamIfEmpty(entry.getKey(), entry.getValue());
            }
        }

        // Only non-empty values are sent. A required param left empty is just logged, and the
        // request is still sent without it.
        Map<String, String> ps = new TreeMap<String, String>();
        for (Iterator it = this.params.values().iterator(); it.hasNext(); ) {
            RequestParam param;
            String val = (param = (RequestParam) it.next()).getValue();
            Logger.log.info("extra param: " + param.getName() + " - value: " + param.getValue());
            if (!TextUtils.isEmpty(val)) {
                param.setValue(val);
                ps.put(param.getName(), val);
            } else if (param.isRequired()) {
                Logger.log.warn("Required param (" + param.getName() + ") left empty.");
            }
        }

        // The signature is computed over the params map, not over ps, and is added as the last
        // step so that it is never part of its own input.
        if (this.signatureRequired) {
            ps.put("sig", computeSignature(service));
        }

        Request request = new Request(url, ps, 1, 20000, 1, method);
        running = true;
        Response response = this.execute(request);
        Logger.log.info("response received, statusCode " + response.status);

        // Other response types send the request but skip the status check and parsing, so code
        // stays null and nextAction, errorText and responseText keep their earlier values.
        if (responseType == 1 || responseType == 3) {
            PaymentStatusParser p = new PaymentStatusParser(this.context, service, payment);
            try {
                // A transport error carried in the response is rethrown as it is; only a bad
                // status or missing body gets a new FetchException.
                if (response.error != null) {
                    throw response.error;
                } else if (response.status != 200 || response.stream == null) {
                    Logger.info("Server didn't return code 200 OK.");
                    throw new FetchException(true, 8, "Server didn't return code 200 OK");
                }
                p.parse(response.stream);
                code = p.getPaymentCode();
                nextAction = p.getCreditCardAction();
                errorText = p.getErrorText();
                responseText = p.getText();
            } catch (IOException e) {
                Logger.log.info("Unknown io exception while parsing RESPONSE_" + (responseType == 1 ? "DCB" : "CCB") + "_XML", e);
                throw new FetchException(true, 8, "Timeout");
            }
        }
        // The parsed code is stored on the payment only if it is non-empty and the DCB mode is 4,
        // which getDcbMode returns whenever a CCB action is set.
        if (!TextUtils.isEmpty(code) && service.getDcbMode() == 4) {
            payment.setPaymentCode(code);
        }
        running = false;
    }

    // Signature over the non-empty params in key order, followed by the app secret
    private String computeSignature(ServiceConfig service) {
        // Pairs are joined with no separator and the secret is appended directly. For params
        // amount=5 and user_id=u1 with secret S, the hashed string is "amount=5user_id=u1S"; empty
        // params are skipped.
        StringBuilder sb = new StringBuilder();
        Iterator itr = params.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            RequestParam param = (RequestParam) entry.getValue();
            if (!TextUtils.isEmpty(param.getValue())) {
                sb.append(param.getName());
                sb.append('=');
                sb.append(param.getValue());
            }
        }
        sb.append(service.getAppSecret());
        String hash = HashUtil.hash(sb.toString());

        Logger.log.info("hash: " + hash);

        return hash;
    }

    @Override
    public synchronized void cancel() {
        // Synchronized, and it forwards only while a request is in flight, so calling it before or
        // after process does nothing.
        if (running) {
            super.cancel();
        }
    }
}

/*
 * Sends one background HTTPS request that tells the server a payment's SMS confirmation arrived
 * for a service and country. buildUrl makes the path api/in-app-payments/<kind>/<serviceId> with
 * the country set. send uses that path with the sms-confirmation kind, and subclasses reuse
 * buildUrl with their own kind.
 */
package mp.lib.model;

import android.content.Context;

import payment.lib.HttpTask;
import payment.lib.UrlBuilder;

/**
 * Tells the server, in the background, that a payment's SMS answer has arrived on the device.
 */
class ConfirmationSender extends HttpTask {
    final String serviceId;
    final String country;

    ConfirmationSender(Context context, String serviceId, String country) {
        super(context);
        this.serviceId = serviceId;
        this.country = country;
    }

    UrlBuilder buildUrl(String kind) {
        UrlBuilder ub = new UrlBuilder(createUriBuilder("https://a.fortumo.com/"));
        ub.addPath("api");
        ub.addPath("in-app-payments");
        ub.addPath(kind);
        ub.addPath(serviceId);
        ub.setCountry(country);
        return ub;
    }

    void send() {
        executeAsync(new Request(buildUrl("sms-confirmation").build().toString()));
    }
}

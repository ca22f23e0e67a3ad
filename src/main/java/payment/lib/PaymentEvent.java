/*
 * Groups a list of payment handlers under a named trigger so that they can be run, given
 * parameters and saved as one handler. An event is built from its three strings, or from a Bundle
 * that toBundle wrote, which rebuilds each action through ActionFactory. process and setParam pass
 * the same call to every action in list order.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mp.lib.model.ActionFactory;
import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;

/**
 * A trigger of a carrier billing flow: when an SMS of its type ("mt", an incoming message) holds
 * its text, its actions run. Run directly, it runs its actions in order.
 */
public class PaymentEvent implements PaymentHandler {
    private final String name;
    private final String type;
    private final String triggerText;
    private final List<PaymentHandler> actions = new ArrayList<PaymentHandler>();

    public PaymentEvent(String name, String type, String triggerText) {
        this.name = name;
        // A null event type falls back to "mt", so getType never returns null.
        this.type = type == null ? "mt" : type;
        this.triggerText = triggerText;
    }

    public PaymentEvent(Context context, ServiceConfig service, Bundle bundle) {
        // Reads the same keys that toBundle writes, so a saved event comes back with its name,
        // type and text.
        this(bundle.getString("com.fortumo.android.bundle.NAME"), bundle.getString("com.fortumo.android.bundle.EVENT_TYPE"),
                bundle.getString("com.fortumo.android.bundle.TEXT"));
        Bundle list = bundle.getBundle("com.fortumo.android.bundle.ACTIONS");
        // Actions are stored under the keys "0", "1" and so on, and the loop stops at the bundle's
        // size, so the keys must run from 0 without gaps. A missing ACTIONS bundle leaves the
        // event with no actions.
        for (int i = 0; list != null && i < list.size(); i++) {
            PaymentHandler action = ActionFactory.create(context, service, list.getBundle(Integer.toString(i)));
            // An action that ActionFactory cannot build is skipped, so the rebuilt list can be
            // shorter and later indexes shift down.
            if (action != null) {
                actions.add(action);
            }
        }
    }

    public String getTriggerText() { return triggerText; }
    public String getType() { return type; }
    public int getActionCount() { return actions.size(); }
    public PaymentHandler getAction(int index) { return actions.get(index); }

    public void addAction(PaymentHandler action) {
        actions.add(action);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void process(ServiceConfig config, Payment payment, Map extraParams, PaymentProcessor.PaymentListener listener) throws FetchException {
        // A FetchException thrown by one action leaves the actions after it unrun.
        for (PaymentHandler action : actions) {
            action.process(config, payment, extraParams, listener);
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        // Tags the bundle's kind as "event".
        b.putString("com.fortumo.android.bundle.TYPE", "event");
        b.putString("com.fortumo.android.bundle.NAME", name);
        b.putString("com.fortumo.android.bundle.EVENT_TYPE", type);
        b.putString("com.fortumo.android.bundle.TEXT", triggerText);
        Bundle list = new Bundle();
        // These index keys are the ones the Bundle constructor reads back.
        for (int i = 0; i < actions.size(); i++) {
            list.putBundle(Integer.toString(i), actions.get(i).toBundle());
        }
        b.putBundle("com.fortumo.android.bundle.ACTIONS", list);
        return b;
    }

    @Override
    public void setParam(RequestParam param) {
        // The parameter is not kept here; each action receives it.
        for (PaymentHandler action : actions) {
            action.setParam(param);
        }
    }
}

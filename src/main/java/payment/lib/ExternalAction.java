/*
 * A payment step that is rebuilt from a bundle and written back to one. It keeps a step name and a
 * dialog bundle. Processing it hands the listener a dialog builder made from that bundle, and
 * fails if there is no listener to receive it.
 */
package payment.lib;

import android.os.Bundle;

import java.util.Map;

import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;

/**
 * A step that needs the user: it shows its action dialog through the listener and returns once
 * the dialog is answered; the values entered become the payment's parameters.
 */
public class ExternalAction implements PaymentHandler {
    private final String name;
    private final Bundle dialog;

    /**
     * Reads the same keys that toBundle writes, so a step survives a round trip through a bundle.
     */
    public ExternalAction(Bundle bundle) {
        name = bundle.getString("com.fortumo.android.bundle.NAME");
        dialog = bundle.getBundle("com.fortumo.android.bundle.DIALOG");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void process(ServiceConfig config, Payment payment, Map extraParams, PaymentProcessor.PaymentListener listener) throws FetchException {
        // With no listener, the dialog cannot be shown, so processing fails with code -5.
        if (listener == null) {
            throw new FetchException(true, -5, "No one to show the " + name + " dialog");
        }
        // Passes the stored dialog bundle to the builder unchanged; this method returns as soon as
        // the builder has been handed over.
        listener.setActionDialogBuilder(new DcbActionDialogBuilder(dialog));
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("com.fortumo.android.bundle.TYPE", "dialog");
        b.putString("com.fortumo.android.bundle.NAME", name);
        b.putBundle("com.fortumo.android.bundle.DIALOG", dialog);
        return b;
    }

    /**
     * Parameters are ignored by this step.
     */
    @Override
    public void setParam(RequestParam param) {
    }
}

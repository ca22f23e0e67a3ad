/*
 * Wraps the bundle that describes one credit card screen as a payment step. process hands the
 * listener a new CreditCardBillingDialog built from the same bundle. toBundle returns that bundle
 * itself, so the step can be saved and rebuilt from it.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;

/**
 * One screen of the credit card flow (add_credit_card, verify_cvv, confirm_new_card,
 * confirm_password, setup_account) with the named actions its buttons run. Run, it shows its
 * CreditCardBillingDialog through the listener.
 */
public class CreditCardAction implements PaymentHandler {
    private final Context context;
    private final Bundle bundle;

    public CreditCardAction(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public String getName() {
        return bundle.getString("com.fortumo.android.bundle.NAME");
    }

    @Override
    public void process(ServiceConfig config, Payment payment, Map extraParams, PaymentProcessor.PaymentListener listener) throws FetchException {
        if (listener == null) {
            // Without a listener the screen has nowhere to appear, so the step fails with -5
            // instead of doing nothing.
            throw new FetchException(true, -5, "No one to show the " + getName() + " screen");
        }
        listener.setActionDialogBuilder(new CreditCardBillingDialog(context, config, bundle));
    }

    @Override
    public Bundle toBundle() {
        // Returns the stored bundle itself, not a copy, so changes made through it reach this
        // action.
        return bundle;
    }

    @Override
    public void setParam(RequestParam param) {
    }
}

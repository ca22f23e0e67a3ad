/*
 * Declares the calls a billing-mode processor takes. init, setService, setListener and setParam
 * prepare it before process starts a payment, stop ends it, and handleResult runs the action a
 * dialog answer picked. Progress goes back through PaymentListener, including dialogs to show and
 * fetch errors.
 */
package mp.lib.model;

import android.content.Context;

import java.util.Map;

import payment.lib.BillingDialogBase;
import payment.lib.Database;
import payment.lib.FetchException;

/**
 * A payment processor, one per billing mode (SMS, carrier billing, credit card), as MpService
 * drives it, and the listener it reports to.
 */
public interface PaymentProcessor {
    interface PaymentListener {
        /** The payment reached a status worth reporting (pending or final). */
        void onPaymentProcessed(Payment payment);
        /** A step needs the user: show this dialog; the processor waits until it is answered. */
        void setActionDialogBuilder(BillingDialogBase dialog);
        void showFetchError(FetchException e);
        /** A request of the payment has been answered. */
        void onPaymentStatus(HttpAction action, Payment payment, int requestId);
    }

    void init(Context context, Database database);
    void setService(ServiceConfig service);
    void setListener(PaymentListener listener);
    void setParam(String key, String value);
    /**
     * params may carry extras for the payment; the SMS processor ignores them.
     */
    void process(Payment payment, Map params);
    void stop();
    /** Runs this action next, as the dialog's answer chose it. */
    void handleResult(PaymentHandler action);
}

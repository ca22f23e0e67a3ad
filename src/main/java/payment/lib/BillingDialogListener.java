package payment.lib;

import mp.lib.model.PaymentHandler;
import support.DialogHost;

/**
 * Callbacks from a billing dialog to its owner. BillingDialogBase forwards each one to its
 * delegate.
 */
public interface BillingDialogListener {

    /**
     * Called when a billing dialog action has completed.
     * @param paymentHandler - specifies which action has been completed
     */
    void onAction(PaymentHandler paymentHandler);

    /**
     * Passes a message on to the listener.
     * @param intent - the message text
     */
    void onMessage(String intent);

    /**
     * This method supposed to return Host creating BillingDialog
     * @return Host for dialog
     */
    DialogHost getHost();
}

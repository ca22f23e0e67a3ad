/*
 * Passes the dialog to whatever listener MpService holds when this runs, not when it was posted; a
 * listener removed in between simply gets nothing.
 */
package mobilepayment;

import payment.lib.BillingDialogBase;

/**
 * Asks the service's listener to show an action dialog, on the main thread.
 */
class ActionDialogRunnable implements Runnable {
    final MpService service;
    final BillingDialogBase dialog;

    ActionDialogRunnable(MpService service, BillingDialogBase dialog) {
        this.service = service;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.setActionDialogBuilder(dialog);
        }
    }
}

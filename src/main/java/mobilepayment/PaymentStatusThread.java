/*
 * Uses a thread only to post a task to MpService's mainHandler. So onPaymentStatus runs on the
 * handler's thread, with the action, payment and request id this thread was built with.
 */
package mobilepayment;

import mp.lib.model.HttpAction;
import mp.lib.model.Payment;

/**
 * Passes an answered request on to the service's listener, which handles it on the main thread.
 */
class PaymentStatusThread extends Thread {
    final MpService service;
    final Payment payment;
    final HttpAction action;
    final int requestId;

    PaymentStatusThread(MpService service, Payment payment, HttpAction action, int requestId) {
        this.service = service;
        this.payment = payment;
        this.action = action;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the posted task runs, not when the thread starts,
                // so one removed in between receives nothing.
                if (service.listener != null) {
                    service.listener.onPaymentStatus(action, payment, requestId);
                }
            }
        });
    }
}

/*
 * Passes the processed payment to whatever listener MpService holds when this runs; with no
 * listener attached, nothing is delivered from here.
 */
package mobilepayment;

import mp.lib.model.Payment;

/**
 * Hands a processed payment to the service's listener, on the main thread.
 */
class PaymentProcessedRunnable implements Runnable {
    final MpService service;
    final Payment payment;

    PaymentProcessedRunnable(MpService service, Payment payment) {
        this.service = service;
        this.payment = payment;
    }

    @Override
    public void run() {
        if (service.listener != null) {
            service.listener.onPaymentProcessed(payment);
        }
    }
}

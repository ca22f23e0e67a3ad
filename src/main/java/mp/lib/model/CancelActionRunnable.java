/*
 * Runs the service's cancel action, but only once the direct billing processor has been stopped;
 * otherwise it does nothing. A fetch failure from the action is logged and swallowed.
 */
package mp.lib.model;

import payment.lib.FetchException;
import payment.lib.Logger;

class CancelActionRunnable implements Runnable {
    final DirectBillingProcessor processor;
    final ServiceConfig service;
    final Payment payment;

    CancelActionRunnable(DirectBillingProcessor processor, ServiceConfig service, Payment payment) {
        this.processor = processor;
        this.service = service;
        this.payment = payment;
    }

    public void run() {
        if (processor.stopped) {
            Logger.log.info("Trying to perform cancel action.");
            PaymentHandler action = service.getCancelAction();
            try {
                // No extra params are passed, so an HTTP cancel action fills its request only from
                // the payment, the service and the device.
                action.process(service, payment, null, processor.listener);
            } catch (FetchException e) {
                Logger.log.info("Error while performing cancel action", e);
            }
        }
    }
}

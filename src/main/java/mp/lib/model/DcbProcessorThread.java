package mp.lib.model;

import java.util.Set;

import payment.lib.DeviceInfo;
import payment.lib.ExternalAction;
import payment.lib.FetchException;
import payment.lib.Logger;
import payment.lib.NetworkAction;
import payment.lib.PaymentEvent;

/**
 * Worker that runs one payment's queued DCB actions in order. It waits while only SMS triggers
 * remain, then persists the payment when the loop ends.
 */
class DcbProcessorThread extends Thread {

    final DirectBillingProcessor processor;
    final Payment payment;

    DcbProcessorThread(DirectBillingProcessor processor, Payment payment) {
        this.processor = processor;
        this.payment = payment;
    }

    @Override
    public void run() {
        // Set once a "confirm" action is reached. After that, a fetch failure marks the processor
        // stopped, and the payment is aborted on exit rather than only persisted.
        boolean confirmActionInvoked = false;
        // Rechecked on every pass because the SMS listener can refill the queue while this thread
        // waits, and a stop or interrupt must end the run before the next action.
        while (!this.isInterrupted()
                && !processor.stopped
                && processor.service != null
                && processor.service.getDcbActionCount() > 0) {

            // DCB workflow starts

            synchronized (payment) {
                // The payment is persisted under pendingKey before each action, so its stored
                // state is written before the action runs.
                payment.setStatus(0);
                payment.persist(processor.pendingKey);
            }

            PaymentHandler action = processor.service.pollDcbAction();
            processor.setCurrentAction(action);
            Logger.log.info("Acting upon " + action.getName());
            // Operator codes are added only to the "start" action (name matched ignoring case),
            // and only when a context is present.
            if (processor.context != null) {
                if (action.getName().equalsIgnoreCase("start")) {
                    DeviceInfo.OperatorInfo info = DeviceInfo.getOperatorInfo(processor.context);
                    action.setParam(new PaymentHandler.RequestParam("mcc", info.getMcc(), true, null));
                    action.setParam(new PaymentHandler.RequestParam("mnc", info.getMnc(), true, null));
                }
            }

            if (action instanceof HttpAction) {
                processor.httpAction = (HttpAction)action;
                HttpAction httpAction = (HttpAction)action;
                Set<String> keys = processor.params.keySet();
                // Only params the action already declares are overwritten from processor.params.
                // Other entries are ignored.
                synchronized (processor.params) {
                    for (String key : keys) {
                        if (httpAction.getParam(key) != null) {
                            httpAction.setParam(new PaymentHandler.RequestParam(key, processor.params.get(key), true, null));
                        }
                    }
                }
            }

            try {
                if ("confirm".equalsIgnoreCase(action.getName())) {
                    Logger.log.info("Performing confirm action.");
                    confirmActionInvoked = true;
                }

                // An event action is not run here. It is registered as a trigger, and its
                // follow-up actions arrive through the SMS listener. Without an SMS receiver it is
                // processed directly in the last branch.
                if (action instanceof PaymentEvent && processor.smsReceiver != null) {
                    Logger.log.info("Waiting for trigger[" + action.getName() + "][" + ((PaymentEvent)action).getTriggerText() + "]");
                    processor.triggers.add((PaymentEvent)action);
                    processor.smsReceiver.register(processor.smsListener);

                } else if (action instanceof NetworkAction || action instanceof ExternalAction) {
                    // Network and external actions are bracketed by beginFetch and endFetch on the
                    // mobile route.
                    processor.mobileRoute.beginFetch();
                    action.process(processor.service, payment, null, processor.listener);
                    processor.mobileRoute.endFetch();
                } else {
                    action.process(processor.service, payment, null, processor.listener);
                }

            } catch (FetchException e) {

                Logger.log.warn("Error at DirectBillingProcessor", e);

                if (confirmActionInvoked) {
                    // a failure after the confirm action ends the workflow
                    processor.stopped = true;
                }
                // Any fetch failure ends the loop, and the actions still queued are not run.
                break;
            }

            // With the queue empty but triggers pending, the thread blocks until the SMS listener
            // queues a trigger's actions and notifies. The queue and the stop flag are checked
            // again under the lock, so actions queued or a cancel made just before the wait are
            // not missed. An interrupt also wakes it, and the loop condition then ends the run.
            if (processor.service != null && processor.service.getDcbActionCount() == 0) {
                if (!processor.triggers.isEmpty()) {

                    // no more dcb actions in the queue, waiting for trigger
                    synchronized (processor.lock) {
                        try {
                            while (processor.service.getDcbActionCount() == 0 && !processor.stopped) {
                                processor.lock.wait();
                            }
                        }
                        catch (InterruptedException e) { }
                    }
                }
            }

        }

        synchronized (payment) {
            // Abort only when the stop came after confirm was reached.
            if (confirmActionInvoked && processor.stopped) {
                payment.setStatus(0);
                processor.abortPayment(payment, processor.service);
            }
        }

        // Reached on every exit from the loop, including after a failure.
        if (payment.persist(processor.pendingKey)) {
            Logger.log.info("DCB Payment persisted");
        }

        processor.mobileRoute.release();
    }
}

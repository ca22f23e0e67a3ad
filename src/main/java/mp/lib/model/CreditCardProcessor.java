/*
 * Runs a credit card payment as a chain of handlers, each one on a new thread. process saves and
 * queues the payment, then starts the service's credit card action; each action a screen returns
 * through handleResult starts the next step. After each step the payment is saved again. The queue
 * is flushed once the status is 2 or 3, and an HttpAction's outcome goes to the listener. The
 * stopped flag, set by cancel, suppresses saving and reporting after a cancel.
 */
package mp.lib.model;

import java.util.Map;

import payment.lib.FetchException;

/**
 * The credit card processor: shows the service's credit card screen, then runs each action the
 * screens submit, and hands the answer of each request to the listener. A payment that reaches a
 * final status is reported.
 */
public class CreditCardProcessor extends PaymentManager {
    /**
     * Volatile because worker threads write these fields while cancel reads them from another
     * thread.
     */
    private volatile Payment payment;
    private volatile Thread worker;
    private volatile PaymentHandler running;

    @Override
    public void process(Payment payment, Map extras) {
        // stopped is cleared so that a processor cancelled earlier can run again.
        this.payment = payment;
        stopped = false;
        payment.setCountry(params.get("mcc"));
        payment.save(database);
        queue.add(payment);
        run(service.getCcbAction());
    }

    @Override
    public void handleResult(PaymentHandler action) {
        // Results that arrive before any payment is set, or with no action, are ignored.
        if (action != null && payment != null) {
            run(action);
        }
    }

    private void run(final PaymentHandler action) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                running = action;
                try {
                    action.process(service, payment, params, listener);
                } catch (FetchException e) {
                    PaymentListener l = listener;
                    if (l != null && !stopped) {
                        l.showFetchError(e);
                    }
                    return;
                } finally {
                    running = null;
                }
                if (stopped) {
                    return;
                }
                payment.save(database);
                // Status 2 is billed and 3 is failed; both are final, so the queued payment is
                // flushed.
                if (payment.getStatus() == 2 || payment.getStatus() == 3) {
                    queue.flush();
                }
                PaymentListener l = listener;
                if (action instanceof HttpAction && l != null) {
                    l.onPaymentStatus((HttpAction) action, payment, 0);
                }
            }
        });
        worker.start();
    }

    /** Stops the flow: a running request is cancelled, and the payment is reported as it stands. */
    public void cancel() {
        // stopped is set before the request is cancelled, so the worker that wakes from the
        // cancelled fetch returns without showing an error or saving.
        stopped = true;
        PaymentHandler action = running;
        if (action instanceof HttpAction) {
            ((HttpAction) action).cancel();
        }
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
        // The queue is flushed here as well, reporting the payment as it stands at the moment of
        // cancelling.
        queue.flush();
    }
}

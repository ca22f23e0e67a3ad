/*
 * Runs a carrier billing payment. process gives it a fresh pendingKey, saves and queues it, and
 * registers receivers. A helper thread then starts a DcbProcessorThread, waits for it to end and
 * flushes the queue. Actions picked in dialogs go to the service through handleResult. cancel sets
 * stopped, cancels the current HttpAction, interrupts the worker and notifies lock, so a worker
 * blocked in any of these ways wakes and can see the stop. MobileRoute binds the process to a
 * cellular network around fetches when one is available.
 */
package mp.lib.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import payment.lib.PaymentEvent;

/**
 * The carrier billing processor: runs the service's DCB actions in order on a DcbProcessorThread
 * (requests, dialogs, SMS triggers) and reports the payment when they are done. Network actions go
 * over the mobile network while one is available.
 */
public class DirectBillingProcessor extends PaymentManager {
    /**
     * A new 32-hex-character key, made from a random UUID without dashes, on every process call.
     */
    String pendingKey;
    volatile HttpAction httpAction;
    final List<PaymentEvent> triggers = new ArrayList<PaymentEvent>();
    final SmsReceiver.Listener smsListener = new SmsTriggerListener(this);
    /**
     * cancel calls notifyAll on this monitor after setting stopped, so anything waiting on it
     * wakes and can check the flag.
     */
    final Object lock = new Object();
    final MobileRoute mobileRoute = new MobileRoute();

    private volatile PaymentHandler currentAction;
    private DcbProcessorThread worker;

    /**
     * Sends this process's requests over the mobile network between beginFetch and endFetch, when
     * the device has one; otherwise requests take the default route.
     */
    class MobileRoute extends ConnectivityManager.NetworkCallback {
        private volatile Network network;
        private boolean requested;

        /**
         * Only on API 23 and up. The cellular network is requested once per registration. The
         * process is bound only if the callback has already reported a network; that report
         * arrives asynchronously, so an early call may find none and use the default route.
         */
        synchronized void beginFetch() {
            if (Build.VERSION.SDK_INT < 23) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (!requested) {
                cm.requestNetwork(new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(), this);
                requested = true;
            }
            if (network != null) {
                cm.bindProcessToNetwork(network);
            }
        }

        /**
         * Unbinds only when a network was known. The network request stays registered for later
         * fetches.
         */
        synchronized void endFetch() {
            if (Build.VERSION.SDK_INT >= 23 && network != null) {
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
            }
        }

        /**
         * Unbinds and unregisters the callback and clears requested, so a later beginFetch
         * requests a network anew.
         */
        synchronized void release() {
            endFetch();
            if (requested) {
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
                requested = false;
            }
        }

        /**
         * Called by the system on its own thread, which is why network is volatile.
         */
        @Override
        public void onAvailable(Network network) {
            this.network = network;
        }

        @Override
        public void onLost(Network network) {
            this.network = null;
        }
    }

    @Override
    public void process(final Payment payment, Map extras) {
        stopped = false;
        pendingKey = UUID.randomUUID().toString().replace("-", "");
        payment.setCountry(params.get("mcc"));
        payment.save(database);
        registerReceivers();
        queue.add(payment);
        worker = new DcbProcessorThread(this, payment);
        // The worker is started and joined on a helper thread so that process returns at once. The
        // queue is flushed however the join ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                worker.start();
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    // reported below all the same
                }
                queue.flush();
            }
        }).start();
    }

    void setCurrentAction(PaymentHandler action) {
        currentAction = action;
    }

    /** Runs the service's cancel action, in the background, for a payment stopped after confirm. */
    void abortPayment(Payment payment, ServiceConfig service) {
        if (service != null && service.getCancelAction() != null) {
            // Does nothing unless the service defines a cancel action. That action then runs on a
            // new thread.
            new Thread(new CancelActionRunnable(this, service, payment)).start();
        }
    }

    /** The answer of an action dialog: run this action next. */
    @Override
    public void handleResult(PaymentHandler action) {
        // The chosen action is handed to the service's addDcbAction rather than run here. A null
        // action, or no service, is ignored.
        if (action != null && service != null) {
            service.addDcbAction(action);
        }
    }

    /** Stops the flow: the running request is cancelled and the worker woken. */
    public void cancel() {
        // stopped is set first so that the interrupted or notified worker sees it when it wakes.
        stopped = true;
        PaymentHandler action = currentAction;
        if (action instanceof HttpAction) {
            ((HttpAction) action).cancel();
        }
        if (worker != null) {
            worker.interrupt();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}

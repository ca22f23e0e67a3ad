/*
 * Carries out an SMS payment on its own thread. process starts a thread that runs send, which
 * stores the payment as pending (status 1), adds it to the shared PendingPayments list and the
 * local queue, registers the SMS and send-status receivers, and sends the message. send then polls
 * the billing status while the payment stays pending and stop has not been called. It removes the
 * payment from the shared list once it is no longer pending, and flushes the queue to the
 * listener. registerReceivers and stop share the instance lock, so registering and unregistering
 * never interleave.
 */
package mp.lib.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobilepayment.Statistics;
import payment.lib.BillingStatusPoller;
import payment.lib.Database;
import payment.lib.Logger;
import payment.lib.SmsSender;

/**
 * The SMS processor: sends the price's keyword to its short code, marks the payment pending and
 * asks the server for its status until the service's timeout. The receivers it registers finish
 * the payment when the confirmation or failure SMS arrives, or the SMS could not be sent.
 */
public class PaymentManager implements PaymentProcessor {
    /**
     * Broadcast action of the sent-status PendingIntent; the same string filters
     * sendStatusReceiver, so the two must stay equal.
     */
    static final String ACTION_SMS_SENT = "com.fortumo.android.SMS_SENT";

    /** No statistics events are recorded while set. */
    boolean silent = false;
    SQLiteDatabase database;
    Context context;
    ServiceConfig service;
    volatile PaymentListener listener;
    /**
     * setParam writes it under its own lock; send takes the mcc value from it as the payment's
     * country.
     */
    final Map<String, String> params = new HashMap<String, String>();
    final Queue queue = new Queue();

    SmsReceiver smsReceiver;
    private SmsSendStatusReceiver sendStatusReceiver;
    /**
     * Set by stop and cleared by each process; send checks it before polling, so a stopped manager
     * skips the status poll.
     */
    volatile boolean stopped;

    /**
     * The payments under way. flush reports each one to the listener; those no longer pending
     * leave the queue.
     */
    class Queue {
        private final List<Payment> payments = new ArrayList<Payment>();

        /**
         * A payment already queued, by equals, is not added a second time.
         */
        synchronized void add(Payment payment) {
            if (!payments.contains(payment)) {
                payments.add(payment);
            }
        }

        void flush() {
            List<Payment> report;
            synchronized (this) {
                // The snapshot is taken and non-pending payments are dropped under the lock, but
                // the listener is called outside it, so callbacks never run while the queue lock
                // is held.
                report = new ArrayList<Payment>(payments);
                for (Iterator<Payment> it = payments.iterator(); it.hasNext(); ) {
                    // Status 1 is pending: pending payments stay for the next flush, and every
                    // other status leaves the queue after this report. Example: a queue of A at
                    // status 1 and B at status 2 reports both and keeps only A.
                    if (it.next().getStatus() != 1) {
                        it.remove();
                    }
                }
            }
            // If the listener is null nothing is reported, yet the removed payments are already
            // gone from the queue.
            PaymentListener l = listener;
            for (Payment p : report) {
                if (l != null) {
                    l.onPaymentProcessed(p);
                }
            }
        }
    }

    @Override
    public void init(Context context, Database database) {
        // Receivers are registered on the application context, so they outlive the calling
        // activity until stop unregisters them.
        this.context = context.getApplicationContext();
        this.database = database.getDatabase();
    }

    @Override
    public void setService(ServiceConfig service) {
        this.service = service;
    }

    @Override
    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    @Override
    public void setParam(String key, String value) {
        synchronized (params) {
            params.put(key, value);
        }
    }

    @Override
    public void process(final Payment payment, Map extras) {
        // Cleared on each new payment so an earlier stop does not suppress this payment's polling.
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(payment);
            }
        }).start();
    }

    private void send(Payment payment) {
        // Status 1 marks the payment pending before it is saved; all three changes happen under
        // the payment's own lock.
        synchronized (payment) {
            payment.setCountry(params.get("mcc"));
            payment.setStatus(1);
            payment.save(database);
        }
        synchronized (PendingPayments.pending) {
            PendingPayments.pending.add(payment);
        }
        queue.add(payment);
        // Receivers are registered before the SMS goes out, so a quick confirmation or send-status
        // broadcast is not missed.
        registerReceivers();

        Intent sent = new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName())
                .putExtra("com.fortumo.android.extra.MESSAGE_ID", payment.getMessageId());
        // The message id, cast to int, is the request code, so each payment gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
        // code.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, (int) payment.getMessageId(), sent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.instance.info("Sending SMS to " + payment.getShortcode());
        SmsSender.send(payment.getShortcode(), payment.getMessage(), sentIntent, null);
        if (!silent) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("service id", payment.getServiceId());
            Statistics.addEvent("purchase sms sent", event);
        }

        // One try every 5 s until the service's timeout; the confirmation SMS may come first.
        int tries = (int) Math.max(1, service.getTimeout() / 5);
        // A 60 s timeout gives 12 tries, and anything under 10 s, zero included, still gives 1.
        // Polling is skipped if stop ran or the status has already left 1.
        if (!stopped && payment.getStatus() == 1) {
            new BillingStatusPoller(context, database).poll(payment, null, false, tries, false);
        }
        // The status is read again after polling: only a payment that has left pending leaves the
        // shared list, and one still pending stays there.
        if (payment.getStatus() != 1) {
            synchronized (PendingPayments.pending) {
                PendingPayments.pending.remove(payment);
            }
        }
        // Reports this payment, and any others still queued, to the listener whatever its final
        // status.
        queue.flush();
    }

    /**
     * Each receiver is created and registered at most once until stop clears it, so repeated sends
     * share one registration.
     */
    synchronized void registerReceivers() {
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver(this);
            context.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
        if (sendStatusReceiver == null) {
            sendStatusReceiver = new SmsSendStatusReceiver(this);
            context.registerReceiver(sendStatusReceiver, new IntentFilter(ACTION_SMS_SENT));
        }
    }

    @Override
    public synchronized void stop() {
        // The flag is set first, so a send that has not yet reached its poll check skips the poll.
        stopped = true;
        if (smsReceiver != null) {
            // Fields are nulled after unregistering, so a second stop does not unregister twice
            // and a later send registers afresh.
            context.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        if (sendStatusReceiver != null) {
            context.unregisterReceiver(sendStatusReceiver);
            sendStatusReceiver = null;
        }
    }

    /** An SMS payment has no actions to run. */
    @Override
    public void handleResult(PaymentHandler action) {
    }

    /** Whether the SMS confirms the payment: it holds the payment's confirmation text. */
    boolean matchesConfirmation(String body, Payment payment) {
        String pattern = payment.getConfirmationPattern();
        // An empty or null pattern never matches, since any body would contain the empty string.
        return !TextUtils.isEmpty(pattern) && body.contains(pattern);
    }

    /** Whether the SMS fails the payment: it holds the payment's failure text. */
    static boolean isErrorConfirmation(String body, Payment payment) {
        String pattern = payment.getFailedPattern();
        // The same empty-pattern guard as for confirmation; it is static because it uses nothing
        // of the manager.
        return !TextUtils.isEmpty(pattern) && body.contains(pattern);
    }
}

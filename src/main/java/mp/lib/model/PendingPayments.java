/*
 * Keeps an in-memory copy of the stored pending payments and matches texts against them. The
 * constructor and load read the payments from the database. The getters give per-payment pattern
 * arrays, index-aligned with the list. confirm, disable and fail set the status of every payment
 * whose pattern equals the text, then save it and call setActivity. The static pending list is
 * separate from this copy and is not touched here.
 */
package mp.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import payment.lib.Database;

/**
 * The stored payments that still wait for their confirmation (status 1), with the texts that
 * confirm or fail them, so that an incoming SMS can be matched. The static list holds the payments
 * this process is sending now, for the receivers the SMS processor registers.
 */
public class PendingPayments {
    /**
     * A raw-typed list; callers lock on the list itself while adding or removing, as the SMS
     * processor does.
     */
    public static final List pending = new LinkedList();

    private final Context context;
    /**
     * Replaced, not merged, by each load, so payments stored pending after the last load are not
     * matched until load runs again.
     */
    private List<Payment> payments = new ArrayList<Payment>();

    public PendingPayments(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    /** Reads the pending payments from the database again. */
    public void load() {
        // Each read and update gets the Database instance and closes it in finally, even when
        // loading or saving throws.
        Database database = Database.getInstance(context);
        try {
            payments = Payment.loadPending(database.getDatabase());
        } finally {
            database.close();
        }
    }

    public int getCount() {
        return payments.size();
    }

    /** The confirmation text of each pending payment, in list order. */
    public String[] getStartMessages() {
        String[] texts = new String[payments.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = payments.get(i).getConfirmationPattern();
        return texts;
    }

    /** The failure text of each pending payment, in list order. */
    public String[] getDisableMessages() {
        String[] texts = new String[payments.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = payments.get(i).getFailedPattern();
        return texts;
    }

    /** The opt-in message text, which also confirms a payment, in list order. */
    public String[] getAlternateStartMessages() {
        String[] texts = new String[payments.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = payments.get(i).getMtPattern();
        return texts;
    }

    /** No alternative failure text is known; one empty entry per payment. */
    public String[] getAlternateDisableMessages() {
        // The entries are null, as in any new String array, so a caller comparing them must allow
        // for null.
        return new String[payments.size()];
    }

    /**
     * The failure texts are the same array contents as the disable texts.
     */
    public String[] getFailedMessages() {
        return getDisableMessages();
    }

    /** The payments confirmed by this text are billed. */
    public void confirm(String startMessage) {
        update(startMessage, true, 2, null);
    }

    /** The payments failed by this text are failed. */
    public void disable(String disableMessage) {
        update(disableMessage, false, 3, null);
    }

    /** The payments failed by this text are failed, with the message kept as their response. */
    public void fail(String failedMessage, String body) {
        update(failedMessage, false, 3, body);
    }

    private void update(String text, boolean confirmation, int status, String body) {
        Database database = Database.getInstance(context);
        try {
            SQLiteDatabase db = database.getDatabase();
            for (Payment p : payments) {
                String pattern = confirmation ? p.getConfirmationPattern() : p.getFailedPattern();
                // Exact equality, unlike the SMS processor's contains check, so the text must be
                // the pattern itself. A confirmation also matches on the opt-in message pattern,
                // while failures match only the failure pattern. Every payment sharing the pattern
                // changes.
                if (text.equals(pattern) || (confirmation && text.equals(p.getMtPattern()))) {
                    p.setStatus(status);
                    // fail keeps the SMS body as the response; confirm and disable leave the
                    // stored response unchanged.
                    if (body != null) p.setResponse(body);
                    p.save(db);
                    p.setActivity(context);
                }
            }
        } finally {
            database.close();
        }
    }
}

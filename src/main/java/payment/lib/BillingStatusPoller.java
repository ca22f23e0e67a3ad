/*
 * Polls a server confirmation endpoint for one payment and writes what comes back into that
 * payment. poll stores the payment, listener and details flag in fields, builds a signed URL from
 * the payment's identifiers, and runs the request synchronously or asynchronously. processResponse
 * then walks the XML reply: it updates the status and, when details are wanted, the price and
 * currency, saving to the database after each change. The stored flag, set after a save or through
 * setStored, lets a later response stop early once the local status is 2 or 3. onResult hands the
 * payment to the listener when one was given.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import mp.lib.model.Payment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Requests the payment status from the confirmation endpoint and updates the
 * payment with the returned status, phone number, cost and currency.
 */
public class BillingStatusPoller extends HttpTask {

    /**
     * Callback that receives the same Payment object the poller updated, after the response has
     * been handled.
     */
    public interface BillingListener {
        void onStatusChanged(Payment payment);
    }

    /**
     * Replaced on each poll call; startPolling passes null, so onResult then notifies nobody.
     */
    private BillingListener listener = null;

    /**
     * Each poll call replaces this, so one instance tracks one payment at a time, and buildUrl and
     * processResponse read whichever payment was set last.
     */
    private Payment payment = null;
    /**
     * When true, cost and currency tags are read too, and the early stop at the phone tag is
     * skipped.
     */
    private boolean detailed;
    /**
     * True once this poller has saved a status change, or when a caller presets it with setStored;
     * together with a status of 2 or 3 it makes processResponse return before parsing.
     */
    private boolean stored;
    private SQLiteDatabase database = null;

    public BillingStatusPoller(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        this.stored = false;
        this.detailed = false;
    }

    /**
     * Starts polling.
     *
     * @param payment Payment for which we are waiting feedback.
     */
    public void startPolling(Payment payment) {
        // Fire-and-forget form: asynchronous, retries argument 1, no listener and no cost or
        // currency details.
        poll(payment, null, true, 1, false);
    }

    public void poll(
            Payment payment,
            BillingListener listener,
            boolean async,
            int retries,
            boolean queryDetails) {
        // A null payment sends no request and leaves every field as it was.
        if (payment == null) {
            return;
        }

        // These fields must be set before buildUrl, which reads this.payment to build and sign the
        // URL.
        this.payment = payment;
        this.listener = listener;
        this.detailed = queryDetails;

        String url = buildUrl();
        Request req = new Request(url, null, retries, 5000,
                5000);

        if (async) {
            executeAsync(req);
        } else {
            execute(req);
        }
    }

    @Override
    protected void processResponse(Response response) throws IOException {
        super.processResponse(response);
        // Read once before parsing, so the check against 2 in the status branch uses the status
        // from before this reply, while the phone branch reads the possibly updated one.
        int paymentStatus = payment.getStatus();

        // abort here if the payment has already reached a final status
        if (stored && (paymentStatus == 2 || paymentStatus == 3)) {
            Logger.log.info("Aborting BillingStatusPoller because of " +
                    "local final billing status (" + paymentStatus + ")");
            return;
        }

        // A non-200 status, a missing body or a null payment skips parsing and ends in the
        // IOException thrown after this block.
        if (payment != null && response != null && response.status == 200 &&
                response.stream != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(response.stream, null);

                int eventType = parser.getEventType();

                // Walks each event once; only start tags are examined, and each handled tag's text
                // is consumed with nextText.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equalsIgnoreCase("status")) {
                            String newStatus = parser.nextText();
                            // These three server answers become an IOException, which the
                            // IOException catch below rethrows rather than logs.
                            if (newStatus.equalsIgnoreCase("SECERR") ||
                                    newStatus.equalsIgnoreCase("NOREQ") ||
                                    newStatus.equalsIgnoreCase("NOTCONFIRMED")) {
                                throw new IOException();
                            }
                            // A local status of 2 is never overwritten; otherwise the database is
                            // written only when updateStatus reports a change. Example: local
                            // status 1 and updateStatus returning true saves the payment and sets
                            // stored; a later reply that changes nothing writes nothing.
                            if (paymentStatus != 2
                                    && payment.updateStatus(newStatus)) {
                                // update database only when local status is changed
                                payment.save(database);
                                stored = true;
                            }
                        } else if (parser.getName().equalsIgnoreCase("phone")) {
                            // The phone text is read only to advance the parser and is then
                            // dropped. Example: a status tag moved the payment from 1 to 2 and
                            // detailed is false, so the method returns here, the finally block
                            // closes the stream, and the final IOException is skipped.
                            parser.nextText();
                            // stop once a final status is reached and details are not wanted
                            if (!detailed && (payment.getStatus() == 2 || payment.getStatus() == 3)) {
                                Logger.log.info("Aborting BillingStatusPoller because final status reached");
                                return;
                            }
                        } else if (detailed) {
                            // Each non-empty cost or currency value is set and saved at once, so a
                            // reply with both saves twice; empty values leave the payment
                            // untouched.
                            if (parser.getName().equalsIgnoreCase("cost")) {
                                String amount = parser.nextText();
                                if (!TextUtils.isEmpty(amount)) {
                                    payment.setPrice(amount);

                                    payment.save(database);
                                }
                            } else if (parser.getName().equalsIgnoreCase("currency")) {
                                String currency = parser.nextText();
                                if (!TextUtils.isEmpty(currency)) {
                                    payment.setCurrency(currency);

                                    payment.save(database);
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (IOException ioe) {
                // Rethrown so status errors and stream failures reach the caller instead of only
                // being logged.
                throw ioe;
            } catch (Exception e) {
                // Parser errors and other runtime failures are only logged; control then falls
                // through to the IOException thrown after the block.
                Logger.logException(e);
            } finally {
                // Runs on every exit from the try, including the early return at the phone tag.
                if (response.stream != null) {
                    response.stream.close();
                }
            }
        }
        // no final status was received
        throw new IOException();
    }

    @Override
    protected void onResult(Response response) {
        try {
            // Return payment if no exception occurs
            if ((detailed || response.error == null) && listener != null && payment != null) {
                // A detailed poll that reads the whole reply still ends in the IOException at the
                // end of processResponse; with detailed set, the listener is called whatever
                // response.error holds, while other polls need it to be null.
                listener.onStatusChanged(payment);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private String buildUrl() {
        // The signature comes from sign over the service id, billing id, request key and secret,
        // and it goes last in the path after the three identifiers; appendPath encodes each
        // segment.
        String sig = sign(payment.getServiceId(), payment.getBillingId(),
                payment.getRequestKey(), payment.getSecret());

        Uri.Builder b = createUriBuilder("https://a.fortumo.com/");
        b.appendPath("api");
        b.appendPath("in-app-payments");
        b.appendPath("confirm");
        b.appendPath(payment.getServiceId());
        b.appendPath(payment.getBillingId());
        b.appendPath(payment.getRequestKey());
        b.appendPath(sig);

        return b.build().toString();
    }

    /**
     * Lets a caller mark the payment as already saved, so the final-status check in
     * processResponse can end polling before parsing.
     */
    public void setStored(boolean stored) {
        this.stored = stored;
    }
}

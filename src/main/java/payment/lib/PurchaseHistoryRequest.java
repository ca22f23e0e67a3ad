/*
 * Downloads one page of payments for a user and device and saves each one into the given database.
 * fetch builds a signed list URL and runs the request. processResponse fails on anything other
 * than a 200 with a body, and otherwise saves every parsed payment.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.List;

import mp.lib.model.Payment;

/**
 * Fetches a page of the service's payments for this user from the server and stores them in the
 * database. Runs on the calling thread.
 */
public class PurchaseHistoryRequest extends HttpTask {
    private final String serviceId;
    private final String appSecret;
    private final String userId;
    private final String deviceId;
    private final SQLiteDatabase database;

    public PurchaseHistoryRequest(Context context, String serviceId, String appSecret, String userId,
            String deviceId, SQLiteDatabase database) {
        super(context);
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.userId = userId;
        this.deviceId = deviceId;
        this.database = database;
    }

    public void fetch(int offset) {
        UrlBuilder ub = new UrlBuilder(createUriBuilder("https://a.fortumo.com/"));
        ub.addPath("api");
        ub.addPath("in-app-payments");
        ub.addPath("list");
        ub.addPath(serviceId);
        ub.addParam("user_id", userId);
        ub.addParam("device_id", deviceId);
        // The offset is sent as a decimal string, so 20 becomes offset=20.
        ub.addParam("offset", Integer.toString(offset));
        // sign must come last because it hashes only the parameters added before it. appSecret
        // goes into the sig hash, never into the URL as a parameter.
        ub.sign(appSecret);
        execute(new Request(ub.build().toString(), 1, 10000));
    }

    @Override
    protected void processResponse(Response response) throws IOException {
        if (response.status != 200 || response.stream == null) {
            throw new FetchException(true, 8, "Payment list status " + response.status);
        }
        // An empty list saves nothing. Each element is cast to Payment, so the parser must return
        // payments only.
        List payments = new PaymentListParser().parse(response.stream);
        for (Object payment : payments) {
            ((Payment) payment).save(database);
        }
    }
}

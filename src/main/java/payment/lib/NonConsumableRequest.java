/*
 * Checks whether a user has paid for one product. fetch stores a parser for the service, user and
 * product, builds the list URL from the same values and runs the request. processResponse reads
 * the parser field that fetch set, so fetch must come first.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import mp.lib.model.Payment;

/**
 * Asks the server for the payments of a user and stores the confirmed one for the product, if
 * there is one, so that a lookup in the database finds it afterwards. Runs on the calling thread.
 */
public class NonConsumableRequest extends HttpTask {
    private final SQLiteDatabase database;
    private PaymentResponseParser parser;

    public NonConsumableRequest(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
    }

    public void fetch(String serviceId, String userId, String productName) {
        // A new parser is made on every fetch, so each reply is matched against that call's
        // product and user.
        parser = new PaymentResponseParser(serviceId, null, productName, userId);
        UrlBuilder ub = new UrlBuilder(createUriBuilder("https://a.fortumo.com/"));
        ub.addPath("api");
        ub.addPath("in-app-payments");
        ub.addPath("list");
        ub.addPath(serviceId);
        ub.addParam("user_id", userId);
        ub.addParam("product_name", productName);
        execute(new Request(ub.build().toString(), 1, 10000));
    }

    @Override
    protected void processResponse(Response response) throws IOException {
        // A non-200 status or a missing body fails the request instead of counting as "no
        // payment".
        if (response.status != 200 || response.stream == null) {
            throw new FetchException(true, 8, "Payment list status " + response.status);
        }
        Payment payment = parser.parse(response.stream);
        if (payment != null) {
            payment.save(database);
        }
    }
}

/*
 * Reads an XML stream of payment records and turns each payment element, at any depth, into a
 * Payment, returning them in document order. parse creates a pull parser over the stream and hands
 * it to parsePayments, which walks every event to the end of the document and reads each record's
 * attributes. IOExceptions pass through unchanged, while any other failure is reported as a
 * FetchException with code -5.
 */
package payment.lib;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import mp.lib.model.Payment;

public class PaymentListParser {

    /**
     * Returns a raw List of Payment objects, which is empty when the document holds no payment
     * elements.
     */
    public List parse(InputStream content) throws IOException {

        XmlPullParser parser;

        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect the encoding from the stream itself or from
            // its XML declaration.
            parser.setInput(content, null);

            return parsePayments(parser);

        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;

            }
            throw new FetchException(false, -5, "reason: " + e.getMessage());
        }
    }

    private List parsePayments(XmlPullParser parser) throws IOException, XmlPullParserException {

        Logger.info("readDocument");

        String name;
        List list = new ArrayList();

        // Timestamps must match this year-month-day hour:minute pattern exactly, and US locale
        // rules apply.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                if (name.equalsIgnoreCase("payment")) {

                    String cost = parser.getAttributeValue(null, "cost");
                    String currency = parser.getAttributeValue(null, "currency");
                    String creditName = parser.getAttributeValue(null, "credit_name");
                    String creditAmount = parser.getAttributeValue(null, "credit_amount");
                    String serviceId = parser.getAttributeValue(null, "service_id");
                    String statusString = parser.getAttributeValue(null, "status");
                    // 2 = confirmed, 1 = not confirmed
                    int status = 1;
                    if ("CONFIRMED".equalsIgnoreCase(statusString)) {
                        status = 2;
                    }
                    String paymentCode = parser.getAttributeValue(null, "payment_code");
                    String userId = parser.getAttributeValue(null, "user_id");
                    String sku = parser.getAttributeValue(null, "sku");
                    String productName = parser.getAttributeValue(null, "product_name");
                    // This defaults to the time of parsing, so a record whose timestamp can't be
                    // parsed still gets a creation time: the current one.
                    Date dateCreated = new Date();
                    try {
                        dateCreated = format.parse(parser.getAttributeValue(null, "timestamp"));
                    } catch (ParseException e) {
                        Logger.log.error("Can't parse date: " + parser.getAttributeValue(null, "timestamp"));
                    }

                    // The service name is fixed to "unknown" because the record carries none, and
                    // the creation time is passed as epoch milliseconds.
                    Payment.PaymentBuilder builder = new Payment.PaymentBuilder(serviceId, "unknown", dateCreated.getTime());
                    builder.setPurchaseDetails(cost, currency, creditAmount, creditName, sku);
                    builder.setProductName(productName, 0);
                    builder.setUserId(userId);

                    Payment payment = builder.build();
                    payment.setPaymentCode(paymentCode);
                    payment.setStatus(status);
                    list.add(payment);
                }
            }
            // The parser advances after the attributes are read, so every element is visited and
            // nested payment elements are found as well.
            eventType = parser.next();
        }

        return list;
    }
}

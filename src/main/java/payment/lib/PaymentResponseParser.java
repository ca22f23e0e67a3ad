/*
 * Picks from a payments_list_response document the payment that matches the constructor's product
 * name and is confirmed, then builds a Payment from it using the service and user supplied by the
 * caller. parse drives a chain of nested descents. parseDocument finds the root element,
 * parsePaymentListResponse handles its status and payments children, and parsePayment scans the
 * payment entries. Each level loops until the first END_TAG it meets, and any unexpected element
 * is logged and skipped. The result field is the only state the descent writes, and parse returns
 * it, or null when no entry matched.
 */
package payment.lib;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import mp.lib.model.Payment;

/**
 * Each instance keeps its result across calls, so calling parse a second time returns the earlier
 * payment unless a new match replaces it.
 */
public class PaymentResponseParser {
    private Payment result;
    private String serviceId;
    private String userId;
    private String productName;
    private String serviceName;

    public PaymentResponseParser(String serviceId, String serviceName, String productName, String userId) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.productName = productName;
        this.userId = userId;
    }

    public Payment parse(InputStream content) throws IOException {
        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(content, null);
            parseDocument(parser);
        } catch (FetchException e) {
            throw e;
        } catch (Exception e) {
            Logger.log.error("Exception while parsing PaymentListResponseXML", e);
            if (e instanceof IOException) {
                Logger.log.error("IO exception:", e);
                throw (IOException) e;
            }
            throw new FetchException(false, -5, "reason: " + e.getMessage());
        }

        return result;
    }

    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Any other top-level element is logged and skipped up to its first end tag.
                if (parser.getName().equalsIgnoreCase("payments_list_response")) {
                    parsePaymentListResponse(parser);
                } else {
                    unexpectedTag(parser, "readDocument");
                }
            }
            eventType = parser.next();
        }
    }

    private void parsePaymentListResponse(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Reading starts at the event after the root start tag. The loop ends at the first
        // END_TAG, which is the root's own end because each child handler consumes its child up to
        // that child's end tag.
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    parseStatus(parser);
                } else if (parser.getName().equalsIgnoreCase("payments")) {
                    parsePayments(parser);
                } else {
                    unexpectedTag(parser, "readPaymentListResponse");
                }
            }
            eventType = parser.next();
        }
    }

    private void parseStatus(XmlPullParser parser) throws IOException, XmlPullParserException {

        // nextText leaves the parser on the status end tag, so the caller's next() moves past it.
        // A status other than OK is only logged, and parsing goes on.
        String status = parser.nextText();
        if (!status.equals("OK")) {
            Logger.log.debug("Unexpected payment list response status: " + status);
        }
    }

    private void parsePayments(XmlPullParser parser) throws IOException, XmlPullParserException {
        parsePayment(parser);
    }

    private void parsePayment(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payment")) {
                    String purchasedProductName = parser.getAttributeValue(null, "product_name");
                    String status = parser.getAttributeValue(null, "status");

                    // The product name must match exactly, including case. When several entries
                    // match, the last one overwrites result.
                    if (productName.equals(purchasedProductName) && "CONFIRMED".equals(status)) {
                        String code = parser.getAttributeValue(null, "payment_code");
                        // The numeric part is the code up to the first 'a', so "123a45" gives 123.
                        // A code such as "a45" yields an empty string, and Long.valueOf throws
                        // NumberFormatException, which parse turns into a FetchException.
                        long numberPart = Long.valueOf(code.split("a")[0]);
                        Payment.PaymentBuilder builder = new Payment.PaymentBuilder(serviceId, serviceName, numberPart);
                        builder.setProductName(productName, 1);
                        builder.setUserId(userId);
                        result = builder.build();
                        result.updateStatus(status);
                    }
                    // This moves the parser to the payment's end tag, so the loop resumes with the
                    // next sibling.
                    skipElement(parser);
                } else {
                    unexpectedTag(parser, "readPayment");
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Stops at the first END_TAG reached, which is the current element's own end only when that
     * element has no child elements.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG)) {
            eventType = parser.next();
        }
    }

    private static void unexpectedTag(XmlPullParser parser, String function) throws IOException, XmlPullParserException {
        Logger.warn("Unexpected tag " + parser.getName() + " at " + function);
        Logger.warn(parser.getPositionDescription());
        skipElement(parser);
    }
}

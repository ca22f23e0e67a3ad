/*
 * Processes a payment status XML response. It updates the Payment and ServiceConfig given to the
 * constructor and keeps the code, display text, error text and credit card action it finds, which
 * the caller reads through the getters after parse. parseDocument looks for a payment element, and
 * parsePayment then reads its attributes and consumes all remaining events. Along the way it
 * routes action elements, built by ActionFactory, into the service, and passes events elements
 * through parseEvents and parseEvent. The Payment status changes only when the response marks
 * itself final, and failures other than IOExceptions are reported as a FetchException with code
 * -5.
 */
package payment.lib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import mp.lib.model.ActionFactory;
import mp.lib.model.Payment;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;

public class PaymentStatusParser {

    private ServiceConfig service;
    private Context context;
    private Payment payment;
    /**
     * These four fields stay null until parse finds the matching element or attribute, and they
     * are not reset between calls.
     */
    private String paymentCode = null;
    private PaymentHandler creditCardAction = null;
    private String text = null;
    private String errorText = null;

    public PaymentStatusParser(Context context, ServiceConfig service, Payment payment) {
        this.context = context;
        this.service = service;
        this.payment = payment;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public PaymentHandler getCreditCardAction() {
        return creditCardAction;
    }

    public String getText() {
        return text;
    }

    public String getErrorText() {
        return errorText;
    }

    public void parse(InputStream content) throws IOException {
        XmlPullParser parser;

        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(content, null);
            parseDocument(parser);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;

            }
            throw new FetchException(false, -5, "reason: " + e.getMessage());
        }
    }

    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Only payment elements are acted on. Because parsePayment reads to the end of the
                // document, the outer loop ends right after the first one.
                if (parser.getName().equalsIgnoreCase("payment")) {
                    parsePayment(parser);
                }
            }
            eventType = parser.next();
        }
    }

    private void parsePayment(XmlPullParser parser) throws IOException, XmlPullParserException {

        String status = parser.getAttributeValue(null, "status");
        // A missing final attribute counts as false, which leaves the payment status untouched.
        boolean isFinal = XmlAttributes.getBooleanAttribute(parser, "final", false);
        paymentCode = parser.getAttributeValue(null, "code");

        if (isFinal) {
            // For example, status "failed" together with final true sets the payment to BILLFAIL.
            payment.updateStatus(toStatusCode(status));
        }

        // Reading starts on the payment start tag and runs to the end of the document, not to the
        // payment's end tag. So action, text, error and events elements found anywhere after that
        // start are handled, including ones outside the payment element.
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
                    
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    PaymentHandler action = parseAction(parser);
                    if (action != null) {
                        // Only one credit card action is kept, and a later one replaces an earlier
                        // one. An action named cancel, matched without regard to case, becomes the
                        // service's cancel action, and every other action is added as a DCB
                        // action.
                        if (action instanceof CreditCardAction) {
                            Logger.log.debug("Added credit card action");
                            creditCardAction = action;
                        } else if ("cancel".equalsIgnoreCase(action.getName())) {
                        	Logger.log.debug("Added cancel action");
                            service.setCancelAction(action);
                        } else {
                            Logger.log.debug("Adding to service");
                            service.addDcbAction(action);
                        }
                    }
                } else if (parser.getName().equalsIgnoreCase("text")) {
                    // nextText moves the parser to the text end tag, which this loop then simply
                    // passes over.
                    text = parser.nextText();
                } else if (parser.getName().equalsIgnoreCase("error")) {
                    // The error message comes from the text attribute, not from element content,
                    // and a later error element overwrites it.
                    errorText = parser.getAttributeValue(null, "text");
                } else if (parser.getName().equalsIgnoreCase("events")) {
                    parseEvents(parser);
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * ActionFactory reads the action from the parser's current position and may return null, and
     * both callers skip null actions.
     */
    private PaymentHandler parseAction(XmlPullParser parser) {
        PaymentHandler action = ActionFactory.create(context, service, parser);
        Logger.log.debug("Action: " + (action != null ? action.getName() : null));

        return action;
    }

    private void parseEvents(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();
        // Reading starts on the events start tag and loops until the first END_TAG this loop meets
        // itself. Each event start tag is handed to parseEvent, which consumes events up to an end
        // tag of its own.
        while (!(eventType == XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("event")) {
                    parseEvent(parser);
                }
            }
            eventType = parser.next();
        }
    }

    private void parseEvent(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType = parser.getEventType();

        // The event is created while the parser still sits on the event start tag, before any
        // child elements are read.
        PaymentEvent event = ActionFactory.createEvent(parser);

        while (!(eventType == XmlPullParser.END_DOCUMENT || eventType == XmlPullParser.END_TAG)) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    PaymentHandler action = parseAction(parser);
                    if (action != null) {
                        event.addAction(action);
                    }
                }
            }
            eventType = parser.next();
        }

        // The event is added to the service even when it holds no actions.
        service.addPaymentEvent(event);
    }

    /**
     * Maps a server status word to a payment status code, ignoring case: "OK" gives CONFIRMED,
     * "Failed" gives BILLFAIL, and null or any other word gives NOTCONFIRMED.
     */
    public static String toStatusCode(String s) {

        if (s == null) {
            return "NOTCONFIRMED";
        }

        if (s.equalsIgnoreCase("ok")) {
            return "CONFIRMED";
        }

        if (s.equalsIgnoreCase("failed")) {
            return "BILLFAIL";
        }

        return "NOTCONFIRMED";
    }
}

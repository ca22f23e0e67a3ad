/*
 * Reads a service configuration XML stream with an XmlPullParser, fills the ServiceConfig created
 * from the app id and secret, then validates and returns it. Parsing is recursive descent: each
 * parse method starts on its element's START_TAG, advances with next() through the children,
 * dispatches known tag names ignoring case, skips unknown ones, and returns on its own END_TAG.
 * Errors the server reports, an unsupported version and a service id mismatch surface as
 * FetchException with their own codes. Every other failure except IOException is wrapped in a
 * FetchException with code -5.
 */
package payment.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import mobilepayment.Statistics;
import mp.lib.model.Price;
import mp.lib.model.ActionFactory;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;
import mp.lib.model.Widget;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceXmlParser {
    /**
     * Versions accepted on the mobile_inapp_response element; the comparison ignores case, and a
     * missing version attribute never matches.
     */
    private static final String[] SUPPORTED_VERSIONS = new String[]{"6.0", "7.0", "8.0", "9.0"};
    /**
     * The one config object that all the parse methods write into and that parse returns.
     */
    private ServiceConfig service;
    /**
     * Needed for translation updates and passed to ActionFactory when actions are built.
     */
    private Context context;

    public ServiceXmlParser(Context context, String appId, String appSecret) {
        service = new ServiceConfig(appId, appSecret);
        this.context = context;
    }

    public ServiceConfig parse(InputStream inputStream) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream itself.
            xmlPullParser.setInput(inputStream, null);
            parseDocument(xmlPullParser);

            service.validate();
            return service;
        } catch (FetchException fe) {
            throw fe;
        } catch (Exception e) {
            Logger.instance.error("Exception while parsing SmallServiceXML", e);

            // IOException is passed on unchanged; anything else, such as an XmlPullParserException
            // or a NumberFormatException from a bad status code, becomes FetchException -5
            // carrying the original message.
            if (e instanceof IOException) {
                Logger.instance.error("IO exception:", e);
                throw (IOException) e;
            }

            throw new FetchException(false, -5, "reason: " + e.getMessage());
        }
    }

    /**
     * Scans the whole document; only a mobile_inapp_response element is parsed, and any other
     * top-level start tag is logged and skipped.
     */
    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.getEventType();

        while (state != XmlPullParser.END_DOCUMENT) {
            // The event type is read again here because a handler may have moved the parser past
            // the state captured by the last next().
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
                    parseMobileInappResponse(parser);
                } else {
                    logUnexpectedTag(parser, "readDocument");
                }
            }

            state = parser.next();
        }
    }

    /**
     * The version check happens before any child is read, so for example version "5.0" throws
     * FetchException -6 naming the supported list and nothing from the document is applied.
     */
    private void parseMobileInappResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String version = parser.getAttributeValue(null, "version");

        boolean versionSupported = false;
        for (String supported : SUPPORTED_VERSIONS) {
            if (supported.equalsIgnoreCase(version)) {
                versionSupported = true;
                break;
            }
        }

        if (!versionSupported) {
            throw new FetchException(true, -6, "small XML has version=" + version + ", supported=" + TextUtils.join(",", SUPPORTED_VERSIONS));
        }

        int state = parser.next();
        // The loop ends at this element's END_TAG, which works because each child handler returns
        // with the parser on its own end tag; the same loop shape is used by every nested parse
        // method below.
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    parseStatus(parser);
                } else if (parser.getName().equalsIgnoreCase("service")) {
                    parseService(parser);
                } else if (parser.getName().equalsIgnoreCase("widget")) {
                    parseWidget(parser);
                } else {
                    logUnexpectedTag(parser, "readMobileInappResponse");
                }
            }

            state = parser.next();
        }
    }

    private void parseWidget(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Sets the static Widget.initialized flag, shared by all code that reads it; a missing or
        // empty enabled attribute counts as true.
        Widget.initialized = XmlAttributes.getBooleanAttribute(parser, "enabled", true);
        skipElement(parser);
    }

    private void parseStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A missing or non-numeric code throws NumberFormatException, which parse turns into
        // FetchException -5; a non-zero code throws a FetchException carrying the server's code
        // and message.
        Integer code = Integer.parseInt(parser.getAttributeValue(null, "code"));

        if (code != 0) {
            throw new FetchException(true, code, parser.getAttributeValue(null, "message"));
        }

        skipElement(parser);
    }

    private void parseService(XmlPullParser parser) throws IOException, XmlPullParserException {
        String serviceId = parser.getAttributeValue(null, "id");

        // pending_text_disabled is inverted, so an absent attribute leaves pending text enabled.
        boolean pendingTextDisabled = XmlAttributes.getBooleanAttribute(parser, "pending_text_disabled", false);
        service.setEnablePendingText(!pendingTextDisabled);

        // A translation attribute that is missing or not a number gives -1 and skips the update;
        // this runs before the service id check below.
        int translationVersion = XmlAttributes.getIntAttribute(parser, "translation", -1);
        if (translationVersion >= 0) {
            ResourceManager.updateTranslations(context, translationVersion);
        }

        if (!service.getServiceId().equals(serviceId)) {
            throw new FetchException(true, -3, "Service ID does not match the one received from server. discarding.");
        }

        // isSandbox defaults to false and the resulting value is also recorded as a statistics
        // parameter.
        service.setSandbox(XmlAttributes.getBooleanAttribute(parser, "isSandbox", false));
        Statistics.addParam("sandbox", service.getSandbox());

        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("country")) {
                    // parseBoolean treats a missing virtual_credit_sales as false, and timeout
                    // falls back to 60 when absent or not a number.
                    service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
                    service.setCreditName(parser.getAttributeValue(null, "virtual_credit_name"));
                    service.setVat(parser.getAttributeValue(null, "vat"));
                    service.setTimeout(XmlAttributes.getLongAttribute(parser, "timeout", 60));
                    skipElement(parser);

                } else if (parser.getName().equalsIgnoreCase("operator")) {
                    parseOperator(parser);

                } else if (parser.getName().equalsIgnoreCase("support")) {
                    // Support contact attributes are stored as given, so any that are missing are
                    // passed on as null.
                    service.setSupportWebsite(parser.getAttributeValue(null, "website"));
                    service.setSupportPhone(parser.getAttributeValue(null, "phone"));
                    service.setSupportEmail(parser.getAttributeValue(null, "email"));
                    skipElement(parser);

                } else if (parser.getName().equalsIgnoreCase("prices")) {
                    parsePrices(parser);

                } else if (parser.getName().equalsIgnoreCase("info_text")) {
                    parseInfoText(parser);

                } else if (parser.getName().equalsIgnoreCase("legal_text")) {
                    parseLegalText(parser);

                } else if (parser.getName().equalsIgnoreCase("pending_text")) {
                    parsePendingText(parser);

                } else if (parser.getName().equalsIgnoreCase("footer_text")) {
                    // nextText returns the element's text and leaves the parser on its END_TAG, so
                    // the next() below moves past it just as skipElement does for the other tags.
                    service.setFooter(parser.nextText());

                } else if (parser.getName().equalsIgnoreCase("footer_link")) {
                    // Link title and url come from attributes; the element's content is skipped.
                    service.setFooterLinkText(parser.getAttributeValue(null, "title"));
                    service.setFooterLinkUrl(parser.getAttributeValue(null, "url"));
                    skipElement(parser);

                } else if (parser.getName().equalsIgnoreCase("direct_carrier_billing")) {
                    parseDirectCarrierBilling(parser);

                } else if (parser.getName().equalsIgnoreCase("cc_billing")) {
                    parseCreditCardBilling(parser);
                } else {
                    logUnexpectedTag(parser, "readService");
                }
            }

            state = parser.next();
        }
    }

    /**
     * Handles the credit-card section: encryption settings and a single credit-card action.
     */
    private void parseCreditCardBilling(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("encryption")) {
                    String enabled = parser.getAttributeValue(null, "enabled");
                    // A missing enabled attribute counts as false; the key itself is read from the
                    // child elements in parseEncryption.
                    service.setCcbEncEnabled(enabled == null ? false : Boolean.parseBoolean(enabled));
                    parseEncryption(parser);

                } else if (parser.getName().equalsIgnoreCase("action")) {
                    parseCreditCardAction(parser);
                } else {
                    logUnexpectedTag(parser, "readCreditCardBilling");
                }
            }

            state = parser.next();
        }
    }

    private void parseCreditCardAction(XmlPullParser parser) {
        // The extra 3 is the only difference from the DCB call in parseDcbAction, and the returned
        // handler is stored without a null check.
        PaymentHandler paymentHandler = ActionFactory.create(context, service, parser, 3);
        service.setCcbAction(paymentHandler);
    }

    /**
     * Only key children are read, their text going to the credit-card encryption key; other
     * children are logged and skipped.
     */
    private void parseEncryption(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {

                if (parser.getName().equalsIgnoreCase("key")) {
                    service.setCcbEncKey(parser.nextText());
                } else {
                    logUnexpectedTag(parser, "readCreditCardBillingEncryption");
                }
            }

            state = parser.next();
        }
    }

    /**
     * Each action child becomes a DCB payment handler through parseDcbAction; other children are
     * logged and skipped.
     */
    private void parseDirectCarrierBilling(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {

                if (parser.getName().equalsIgnoreCase("action")) {
                    parseDcbAction(parser);
                } else {
                    logUnexpectedTag(parser, "readDirectCarrierBilling");
                }
            }

            state = parser.next();
        }
    }

    private void parseDcbAction(XmlPullParser parser) {
        // Each non-null handler is passed to addDcbAction in document order, and a null one is
        // dropped.
        PaymentHandler paymentHandler = ActionFactory.create(context, service, parser);

        if (paymentHandler != null) {
            service.addDcbAction(paymentHandler);
        }
    }

    private void parseOperator(XmlPullParser parser) throws IOException, XmlPullParserException {
        // billing_type sets the DCB flag: "dcb" gives 1 and "web" gives 3, while any other value,
        // including a missing one, gives 0 and is reported as MO for "mo" and MT for everything
        // else.
        String action = parser.getAttributeValue(null, "billing_type");
        if ("dcb".equalsIgnoreCase(action)) {
            service.setDcbFlag(1);
            Statistics.addParam("billing type", "dcb");
        } else if ("web".equalsIgnoreCase(action)) {
            service.setDcbFlag(3);
            Statistics.addParam("billing type", "web");
        } else {
            service.setDcbFlag(0);
            if ("mo".equalsIgnoreCase(action)) {
                Statistics.addParam("billing type", "MO");
            } else {
                Statistics.addParam("billing type", "MT");
            }
        }

        // skip_payment_dialog and show_history default to false; alt_payment_method is stored as
        // given, null when absent.
        boolean skipPaymentDialog = XmlAttributes.getBooleanAttribute(parser, "skip_payment_dialog", false);
        service.setSkipPaymentDialog(skipPaymentDialog);

        boolean showHistory = XmlAttributes.getBooleanAttribute(parser, "show_history", false);
        service.setShowHistory(showHistory);

        service.setAlternativeFlow(parser.getAttributeValue(null, "alt_payment_method"));

        // Either confirmation element may set this, the last one read wins, and the result is
        // passed to setHistoryLoaded once the loop ends.
        boolean reverseButtons = false;

        int state = parser.next();

        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                    // The attribute is read before nextText because attributes are only available
                    // while the parser sits on the START_TAG.
                    reverseButtons = XmlAttributes.getBooleanAttribute(parser, "reverse_buttons", false);
                    service.setConfirmationHtml(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                    reverseButtons = XmlAttributes.getBooleanAttribute(parser, "reverse_buttons", false);
                    service.setConfirmationText(parser.nextText());

                } else {
                    logUnexpectedTag(parser, "readOperator");
                }
            }

            state = parser.next();
        }
        service.setHistoryLoaded(reverseButtons);
    }

    /**
     * Each price child is turned into its own Price by parsePrice; other children are logged and
     * skipped.
     */
    private void parsePrices(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {

            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("price")) {
                    parsePrice(parser);
                } else {
                    logUnexpectedTag(parser, "readPrices");
                }
            }

            state = parser.next();
        }
    }


    /**
     * Builds one Price from its attributes and children and adds it to the service only after its
     * END_TAG is reached, so every price element adds exactly one Price even when it has no
     * children.
     */
    private void parsePrice(XmlPullParser parser) throws IOException, XmlPullParserException {
        Price price = new Price();

        price.setAmount(parser.getAttributeValue(null, "amount"));
        price.setCurrency(parser.getAttributeValue(null, "currency"));

        price.setCode(parser.getAttributeValue(null, "code"));

        // parseBoolean makes a missing vat_included false; the other attributes are stored as raw
        // strings, null when absent.
        price.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
        price.setDisplay(parser.getAttributeValue(null, "display"));

        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("message_profile")) {
                    parseMessageProfile(parser, price);

                } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    // Opt-in shortcode, keyword and the MT and MO patterns are stored as given;
                    // optional is false when the attribute is missing.
                    price.setOptInShortcode(parser.getAttributeValue(null, "shortcode"));
                    price.setOptInKeyword(parser.getAttributeValue(null, "keyword"));
                    price.setMtPattern(parser.getAttributeValue(null, "mt_pattern"));
                    price.setMoPattern(parser.getAttributeValue(null, "mo_pattern"));
                    price.setOptional(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
                    skipElement(parser);

                } else if (parser.getName().equalsIgnoreCase("credits")) {
                    price.setCreditsAmount(parser.getAttributeValue(null, "amount"));
                    price.setCreditsName(parser.getAttributeValue(null, "name"));
                    price.setCreditsDisplay(parser.getAttributeValue(null, "display"));
                    price.setCreditsDescription(parser.getAttributeValue(null, "description"));
                    // Unlike the parseBoolean fields, multiplier defaults to true when the
                    // attribute is missing or empty.
                    price.setMultiplier(XmlAttributes.getBooleanAttribute(parser, "multiplier", true));
                    skipElement(parser);

                } else if (parser.getName().equalsIgnoreCase("product")) {
                    price.setProductName(parser.getAttributeValue(null, "name"));
                    skipElement(parser);
                } else {
                    logUnexpectedTag(parser, "readPrice");
                }
            }

            state = parser.next();
        }

        service.addPrice(price);
    }

    /**
     * Fills fields of the Price passed in rather than the service, including the patterns from a
     * nested confirmation_profile.
     */
    private void parseMessageProfile(XmlPullParser parser, Price price) throws IOException, XmlPullParserException {
        price.setShortcode(parser.getAttributeValue(null, "shortcode"));
        price.setKeyword(parser.getAttributeValue(null, "keyword"));

        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                    price.setFailedPattern(parser.getAttributeValue(null, "failed_pattern"));
                    price.setConfirmationPattern(parser.getAttributeValue(null, "confirmation_pattern"));
                    skipElement(parser);
                } else {
                    logUnexpectedTag(parser, "readMessageProfile");
                }
            }

            state = parser.next();
        }
    }

    /**
     * Info, legal and pending text each carry a local and an English variant read with nextText;
     * the next two methods repeat this shape for their own setters.
     */
    private void parseInfoText(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalInfo(parser.nextText());

                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishInfo(parser.nextText());

                } else {
                    logUnexpectedTag(parser, "readInfoText");
                }
            }

            state = parser.next();
        }
    }

    private void parseLegalText(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalLegal(parser.nextText());

                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishLegal(parser.nextText());

                } else {
                    logUnexpectedTag(parser, "readLegalText");
                }
            }

            state = parser.next();
        }
    }

    private void parsePendingText(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            if ((parser.getEventType() == XmlPullParser.START_TAG)) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalPending(parser.nextText());

                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishPending(parser.nextText());

                } else {
                    logUnexpectedTag(parser, "readPendingText");
                }
            }

            state = parser.next();
        }
    }

    /**
     * Returns at the first END_TAG it reaches, which is the current element's own end tag when
     * that element holds only text or nothing.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            state = parser.next();
        }
    }

    /**
     * Logs the tag name and parser position, then skips the element so the caller's loop continues
     * with the next sibling.
     */
    private static void logUnexpectedTag(XmlPullParser parser, String where) throws IOException, XmlPullParserException {
        Logger.log("Unexpected tag " + parser.getName() + " at " + where);
        Logger.log(parser.getPositionDescription());
        skipElement(parser);
    }
}

/*
 * Turns an action element of the server's XML into a Bundle, then into a PaymentHandler, and
 * rebuilds the same handler from a saved Bundle. On the XML path, create(parser) calls readAction.
 * readAction copies the element's attributes under bundle keys and walks its children, recursing
 * into nested actions and handing panes to readPane. create(Bundle) then picks the handler class
 * from the stored type, so a handler restored from a Bundle gets the same input as a freshly
 * parsed one. The parser must sit on the element's start tag, and it is left on that element's end
 * tag.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import payment.lib.CreditCardAction;
import payment.lib.DcbActionDialogBuilder;
import payment.lib.ExternalAction;
import payment.lib.Logger;
import payment.lib.NetworkAction;
import payment.lib.PaymentEvent;
import payment.lib.XmlAttributes;

/**
 * Builds payment actions from the server's XML or from their saved Bundle. An action element reads
 *
 * <pre>
 * &lt;action name="start" type="http_request" url="..." method="POST" response="1" sig="true"&gt;
 *   &lt;param name="msisdn" value="" required="true" pattern="\d+"/&gt;
 * &lt;/action&gt;
 * </pre>
 *
 * type "dialog" holds &lt;pane type="text|input|check|radio|select|web" .../&gt; elements (radio and
 * select with &lt;option label value/&gt;), "credit_card" holds the named actions its screens run,
 * "network" requests a URL over the mobile network. An event is
 * &lt;event name type="mt" text="..."&gt; with its actions. Reading stops on the element's own end tag.
 */
public class ActionFactory {
    /**
     * Bundle keys shared by readAction and create(Bundle). The type picks the handler class, and
     * the name keys a nested action inside its parent's ACTIONS bundle.
     */
    static final String KEY_TYPE = "com.fortumo.android.bundle.TYPE";
    static final String KEY_NAME = "com.fortumo.android.bundle.NAME";

    /**
     * A null bundle yields null quietly. A missing or unrecognised type matches no branch, so it
     * is logged as a warning and also yields null.
     */
    public static PaymentHandler create(Context context, ServiceConfig service, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String type = bundle.getString(KEY_TYPE);
        if ("http_request".equals(type)) {
            return new HttpAction(context, service, bundle);
        } else if ("event".equals(type)) {
            return new PaymentEvent(context, service, bundle);
        } else if ("dialog".equals(type)) {
            return new ExternalAction(bundle);
        } else if ("network".equals(type)) {
            return new NetworkAction(context, bundle);
        } else if ("credit_card".equals(type)) {
            return new CreditCardAction(context, bundle);
        }
        Logger.log.warn("Unknown action type " + type);
        return null;
    }

    /**
     * Elements without a response attribute get 1 as their response type.
     */
    public static PaymentHandler create(Context context, ServiceConfig service, XmlPullParser parser) {
        return create(context, service, parser, 1);
    }

    /**
     * Reads the action element the parser is on; an http_request answers with the given response
     * type unless it names its own. Returns null for an element that cannot be read.
     */
    public static PaymentHandler create(Context context, ServiceConfig service, XmlPullParser parser, int responseType) {
        // Any failure while reading, including a param pattern that does not compile, is logged
        // and turned into null, so the caller gets null rather than an exception.
        try {
            return create(context, service, readAction(parser, responseType));
        } catch (Exception e) {
            Logger.log.warn("Could not read action", e);
            return null;
        }
    }

    /** The event the parser's start tag describes, still without its actions. */
    public static PaymentEvent createEvent(XmlPullParser parser) {
        // Reads only the name, type and text attributes and does not move the parser, so the
        // event's child elements are still ahead of it.
        return new PaymentEvent(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "type"),
                parser.getAttributeValue(null, "text"));
    }

    private static Bundle readAction(XmlPullParser parser, int responseType) throws IOException, XmlPullParserException {
        String type = parser.getAttributeValue(null, "type");
        Bundle b = new Bundle();
        // An element without a type attribute is treated as an http_request.
        b.putString(KEY_TYPE, type == null ? "http_request" : type);
        b.putString(KEY_NAME, parser.getAttributeValue(null, "name"));
        b.putString("com.fortumo.android.bundle.URL", parser.getAttributeValue(null, "url"));
        b.putString("com.fortumo.android.bundle.METHOD", parser.getAttributeValue(null, "method"));
        // The element's own response attribute wins over the default passed in. For example, a
        // top-level element without one stores 1, and a nested action without one stores 3.
        b.putInt("com.fortumo.android.bundle.RESPONSE_TYPE", XmlAttributes.getIntAttribute(parser, "response", responseType));
        b.putBoolean("com.fortumo.android.bundle.SIGNATURE", XmlAttributes.getBooleanAttribute(parser, "sig", false));
        b.putString("com.fortumo.android.bundle.TERMS_URL", parser.getAttributeValue(null, "terms_url"));

        // Dialog texts and panes are collected in this builder; after the children are read, the
        // built dialog's arguments bundle is stored.
        DcbActionDialogBuilder.Builder dialog = new DcbActionDialogBuilder.Builder()
                .setSubmitText(parser.getAttributeValue(null, "submit"))
                .setCancelText(parser.getAttributeValue(null, "cancel"))
                .setShowIcon(XmlAttributes.getBooleanAttribute(parser, "icon", false));
        // Params are keyed by name, so a repeated name keeps only the last param. The map travels
        // in the bundle as a Serializable.
        HashMap<String, PaymentHandler.RequestParam> params = new HashMap<String, PaymentHandler.RequestParam>();
        Bundle actions = new Bundle();

        // The start tag's depth marks where the loop ends. Only an END_TAG at that same depth
        // belongs to this element, so end tags of children such as a param are skipped.
        // END_DOCUMENT also ends the loop when the input is cut short.
        int depth = parser.getDepth();
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("param".equalsIgnoreCase(tag)) {
                    String pattern = parser.getAttributeValue(null, "pattern");
                    // A param without a pattern attribute gets no Pattern. A pattern that does not
                    // compile throws, which makes the whole action unreadable.
                    params.put(parser.getAttributeValue(null, "name"), new PaymentHandler.RequestParam(
                            parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"),
                            XmlAttributes.getBooleanAttribute(parser, "required", false),
                            pattern == null ? null : java.util.regex.Pattern.compile(pattern)));
                } else if ("pane".equalsIgnoreCase(tag)) {
                    // readPane consumes the pane's children and leaves the parser on the pane's
                    // end tag, so option elements are never seen by this loop.
                    readPane(parser, dialog);
                } else if ("action".equalsIgnoreCase(tag)) {
                    // Nested actions are read recursively with 3 as their default response type.
                    // The recursion consumes the child's end tag, so this loop carries on after
                    // it. Sub-actions are stored by name: a repeated name keeps the later one, and
                    // a nameless one goes under a null key.
                    Bundle sub = readAction(parser, 3);
                    actions.putBundle(sub.getString(KEY_NAME), sub);
                }
            }
            event = parser.next();
        }
        b.putSerializable("com.fortumo.android.bundle.PARAMS", params);
        b.putBundle("com.fortumo.android.bundle.DIALOG", dialog.build().getArguments());
        b.putBundle("com.fortumo.android.bundle.ACTIONS", actions);
        return b;
    }

    /**
     * Adds one pane to the dialog. Text, input, check and web panes are added straight from the
     * start tag's attributes. Radio and select panes need their option children, so they are added
     * only after the loop has read them. A type not handled here adds nothing, but its children
     * are still consumed.
     */
    private static void readPane(XmlPullParser parser, DcbActionDialogBuilder.Builder dialog) throws IOException, XmlPullParserException {
        String type = parser.getAttributeValue(null, "type");
        String label = parser.getAttributeValue(null, "label");
        String param = parser.getAttributeValue(null, "param");
        String error = parser.getAttributeValue(null, "error");
        boolean remember = XmlAttributes.getBooleanAttribute(parser, "remember", false);
        // Absent expected and selected attributes give -1 and 0.
        int expected = XmlAttributes.getIntAttribute(parser, "expected", -1);
        int selected = XmlAttributes.getIntAttribute(parser, "selected", 0);
        if ("text".equals(type)) {
            dialog.addMessagePane(parser.getAttributeValue(null, "text"));
        } else if ("input".equals(type)) {
            // Unless the element says otherwise, an input pane uses input type 1 and two rows.
            dialog.addTextInputPane(label, param, parser.getAttributeValue(null, "value"),
                    parser.getAttributeValue(null, "pattern"), error,
                    XmlAttributes.getIntAttribute(parser, "input_type", 1), remember,
                    XmlAttributes.getBooleanAttribute(parser, "two_rows", true));
        } else if ("check".equals(type)) {
            dialog.addCheckPane(label, param, XmlAttributes.getBooleanAttribute(parser, "checked", false),
                    expected, error, remember);
        } else if ("web".equals(type)) {
            dialog.addActionPane(parser.getAttributeValue(null, "source"));
        }

        // Options are collected for every pane type, but only radio and select panes use them.
        List<DcbActionDialogBuilder.Option> options = new ArrayList<DcbActionDialogBuilder.Option>();
        int depth = parser.getDepth();
        int event = parser.next();
        // Same stopping rule as in readAction: only an end tag at the pane's own depth ends the
        // loop.
        while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG && "option".equalsIgnoreCase(parser.getName())) {
                options.add(new DcbActionDialogBuilder.Option(parser.getAttributeValue(null, "label"),
                        parser.getAttributeValue(null, "value")));
            }
            event = parser.next();
        }
        DcbActionDialogBuilder.Option[] array = options.toArray(new DcbActionDialogBuilder.Option[options.size()]);
        if ("radio".equals(type)) {
            dialog.addRadioPane(param, array, selected, expected, error, remember);
        } else if ("select".equals(type)) {
            dialog.addListPane(param, array, selected, expected, error, remember);
        }
    }
}

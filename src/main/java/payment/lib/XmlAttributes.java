/*
 * Static helpers that read a named attribute of the parser's current start tag as a boolean, int
 * or long. Each returns the given default when the attribute is missing or empty, and the numeric
 * ones also when the text does not parse.
 */
package payment.lib;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributes {
    public static boolean getBooleanAttribute(XmlPullParser parser, String tag, boolean defaultValue) {
        String attributeValue = parser.getAttributeValue(null, tag);
        // Any non-empty text other than "true" in any case parses to false, so "yes" or "1" give
        // false rather than the default.
        if (!TextUtils.isEmpty(attributeValue)) {
            return Boolean.parseBoolean(attributeValue);
        } else {
            return defaultValue;
        }
    }

    public static int getIntAttribute(XmlPullParser parser, String tag, int defaultValue) {
        String attributeValue = parser.getAttributeValue(null, tag);
        if (!TextUtils.isEmpty(attributeValue)) {
            try {
                // Text such as "12a" or a value beyond the int range throws NumberFormatException
                // and yields the default.
                return Integer.parseInt(attributeValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    public static long getLongAttribute(XmlPullParser parser, String tag, long defaultValue) {
        String attributeValue = parser.getAttributeValue(null, tag);
        if (!TextUtils.isEmpty(attributeValue)) {
            try {
                return Long.parseLong(attributeValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns at the first END_TAG it meets, so it consumes a whole element only when the parser
     * starts on that element's START_TAG and the element has no child elements.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int state = parser.next();
        while (state != XmlPullParser.END_DOCUMENT && state != XmlPullParser.END_TAG) {
            state = parser.next();
        }
    }
}

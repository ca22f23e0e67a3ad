/*
 * Small text helpers: a blank check and a lenient URL decode.
 */
package payment.lib;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtils {
    /**
     * True when the text has at least one character other than white space.
     */
    public static boolean hasText(String text) {
        // isEmpty catches null and "", and trim catches text made only of spaces, so "  " gives
        // false.
        return !TextUtils.isEmpty(text) && text.trim().length() > 0;
    }

    /**
     * The product id as the app passes it may be URL-encoded; this gives it unencoded. Text that
     * is not valid encoding is returned as it is.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A '+' also decodes to a space.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}

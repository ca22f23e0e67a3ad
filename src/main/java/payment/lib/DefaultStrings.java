/*
 * A fixed lookup of English fallback texts by key, filled once when the class loads and only read
 * after that.
 */
package payment.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * The English texts the library shows before a service bundle, which carries all its strings, has
 * been fetched: while loading, when fetching fails, and in the widget's alert boxes.
 */
class DefaultStrings {
    /**
     * Written only in the static block below, then only read.
     */
    private static final Map<String, String> STRINGS = new HashMap<String, String>();

    static {
        STRINGS.put("loading", "Loading...");
        STRINGS.put("fetching_fail_airplane_mode_enabled", "Payment is not possible in airplane mode.");
        STRINGS.put("fetching_fail_generic", "Payment information could not be loaded. Please try again later.");
        STRINGS.put("fetching_fail_no_data", "No data connection. Please check your network settings.");
        STRINGS.put("fetching_fail_unsupported_country", "Payment is not available in your country.");
        STRINGS.put("fetching_fail_unsupported_network", "Payment is not available on your network.");
        STRINGS.put("ok", "OK");
        STRINGS.put("cancel", "Cancel");
        STRINGS.put("yes", "Yes");
        STRINGS.put("no", "No");
    }

    /**
     * Returns null for any key not put above.
     */
    static String get(String key) {
        return STRINGS.get(key);
    }
}

package app.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IsoDateFormat extends SimpleDateFormat {
    private static final String TAG = IsoDateFormat.class.getSimpleName();
    /**
     * Formats in UTC by default.
     */
    public IsoDateFormat() {
        this(TimeZone.getTimeZone("UTC"));
    }

    private IsoDateFormat(TimeZone timezone) {
        // Locale.US keeps the digits and pattern output independent of the device locale.
        super("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        setTimeZone(timezone);
    }

    public static Date parseDate(String dateString) {
        if (dateString == null) return null;
        Date date = null;
        // Patterns are tried in order and the first that parses wins. The patterns with a quoted
        // 'Z' treat it as literal text, so those values are read in UTC.
        String[] formatStrings = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String formatString : formatStrings) {
            SimpleDateFormat df = new SimpleDateFormat(formatString, Locale.US);
            df.setLenient(true);
            if (formatString.endsWith("'Z'")) df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = df.parse(dateString);
                if (date != null) break;
            } catch (ParseException e) { e.getMessage(); }
        }
        // Null when the input is null or no pattern matches.
        return date;
    }
}

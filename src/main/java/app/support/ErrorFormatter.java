/*
 * Maps a payment error code to display text from one bundled table, and only when the device's
 * default language equals the table's language.
 */
package app.support;

import java.util.Locale;

/**
 * Turns an error code from the payment service into the text shown to the user: the bundled
 * table's text when the device speaks its language, else the code itself.
 */
public final class ErrorFormatter {
    private static final TextProvider texts = new SwedishMessages();

    public static String format(String code) {
        String text = null;
        if (texts.getLanguage().equals(Locale.getDefault().getLanguage())) {
            text = texts.getText(code);
        }
        // A null text, from a language mismatch or an unknown code, falls back to the code itself.
        return text != null ? text : code;
    }
}

/*
 * Android input filter that rejects typed text once the existing text has too many characters from
 * its first '.' or ',' onward.
 */
package app.support;

import android.text.InputFilter;
import android.text.Spanned;

public final class DecimalDigitsFilter implements InputFilter {
    private final int maxDecimalDigits;

    public DecimalDigitsFilter(int maxDecimalDigits) {
        this.maxDecimalDigits = maxDecimalDigits;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int i;
        int dotIndex = -1;
        int desLength = dest.length();
        for (i = 0; i < desLength; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotIndex = i;
                break;
            }
        }
        // Without a separator in the existing text, every edit is accepted.
        if (dotIndex >= 0) {
            // Edits that end at or before the separator are kept, since null means the source is
            // accepted unchanged.
            if (dend <= dotIndex) {
                return null;
            }
            // The count includes the separator itself. For "1.25" the separator is at index 1,
            // giving 4 - 1 = 3, so with a limit of 2 the edit is rejected by returning "".
            int decimalLength = desLength - dotIndex;
            if (decimalLength > this.maxDecimalDigits) {
                return "";
            }
            return null;
        }
        return null;
    }
}

/*
 * Strips every non-digit character from text; for example "+46 (70) 123" becomes "4670123".
 */
package app.support;

final class DigitUtils {
    /** The text with every character that is not a digit left out. */
    static String digitsOnly(String text) {
        return text.replaceAll("[^0-9]", "");
    }
}

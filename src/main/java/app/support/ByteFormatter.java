/*
 * Turns byte counts and dates into display strings, and reads the mobile country code from the
 * telephony service. Every method is static and keeps no state. format and formatLimit both pass
 * straight to formatBytes, which divides by 1024 until the value fits a unit.
 */
package app.support;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pixplicity.dinolib.app.DinoApplication;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Formats byte counts, limits and dates for display, and reads the current network's country code.
 */
public final class ByteFormatter {

    private static final String[] UNITS = {"B", "kB", "MB", "GB", "TB"};

    /**
     * Bytes in binary units with at most one decimal, e.g. 1536 gives "1.5 kB".
     */
    public static String formatBytes(long bytes) {
        double value = bytes;
        int unit = 0;
        // Divides while the magnitude is at least 1024 and stops at TB, so the index stays inside
        // UNITS. For example, 1536 becomes 1.5 with unit 1, and 0 stays "0 B". Negative counts are
        // scaled by their absolute value.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // The pattern groups thousands and drops a zero decimal, so 2048 shows as "2 kB".
        // Separators come from the default locale.
        return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
    }

    public static String format(long bytes) {
        return formatBytes(bytes);
    }

    public static String formatLimit(long limit) {
        return formatBytes(limit);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static NumberFormat currencyFormat() {
        return NumberFormat.getCurrencyInstance();
    }

    /**
     * The mobile country code of the network the phone is on, or 0 when there is none.
     */
    public static int currentMcc() {
        TelephonyManager telephony = (TelephonyManager) DinoApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony != null ? telephony.getNetworkOperator() : null;
        // No telephony service, or an operator string shorter than three characters, gives 0. Only
        // the first three characters are parsed as the country code.
        if (operator == null || operator.length() < 3) {
            return 0;
        }
        try {
            return Integer.parseInt(operator.substring(0, 3));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Checks a string against the JDK's ISO country list after upper-casing it in the US locale; null
 * always gives false.
 */
package app.support;

import java.util.Arrays;
import java.util.Locale;

public final class CountryUtils {
    /** True for a two-letter ISO 3166 country code, in either case. */
    public static boolean isSupportedCountry(String country) {
        return country != null && Arrays.asList(Locale.getISOCountries()).contains(country.toUpperCase(Locale.US));
    }
}

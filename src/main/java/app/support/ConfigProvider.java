/*
 * Supplies live and sandbox environment objects, a locale and string translation to code that
 * needs this configuration.
 */
package app.support;

import com.paypal.android.sdk.k;

import java.util.Locale;

public interface ConfigProvider {
    public abstract k getLiveEnvironment();

    public abstract Locale getLocale();

    public abstract k getSandboxEnvironment();

    public abstract String translate(String title);
}

/*
 * Builds a browser-style user agent string from the OS release, locale, device model, build
 * display id and app version, and caches it after the first call.
 */
package app.support;

import android.os.Build;

public class UserAgent {
  private static final String TAG = UserAgent.class.getSimpleName();

  private static String userAgent = null;

  public static String build(ConfigProvider cp, ClientInfo appInfo) {
    if (userAgent == null) {
      // A locale of en_US becomes en-US.
      final String lang = cp.getLocale().toString().replace("_", "-");
      userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + lang + "; " + Build.MODEL + " "
          + Build.DISPLAY + ") mpl/" + appInfo.getVersion();
    }
    return userAgent;
  }
}

/*
 * Builds the content Uris for the daily usage table and its apps-from-date summary, both under the
 * data provider's authority.
 */
package support;

import android.net.Uri;

import com.pixplicity.dinolib.db.DataProvider;

/**
 * Provider Uris of the per-day usage table (daily_log).
 */
public final class UsageTable {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/daily_log");

    public static final Uri SUMMARY_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/daily_log/appsFromDate");
}

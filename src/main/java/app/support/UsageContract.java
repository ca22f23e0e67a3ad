package app.support;

import android.net.Uri;

import com.pixplicity.dinolib.db.DataProvider;

/**
 * Provider Uris of the tariff table and of the per-app monthly and travel limits.
 */
public final class UsageContract {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/tariff");

    public static final Uri MONTHLY_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/apps/monthly");

    public static final Uri TRAVEL_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/apps/period");
}

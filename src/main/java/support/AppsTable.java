/*
 * Holds the content Uri of the apps table under the shared data provider's authority.
 */
package support;

import android.net.Uri;

import com.pixplicity.dinolib.db.DataProvider;

/**
 * Provider Uri of the per-app limits table (apps).
 */
public final class AppsTable {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/apps");
}

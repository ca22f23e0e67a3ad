package support;

import android.net.Uri;

import com.pixplicity.dinolib.db.DataProvider;

/**
 * Provider Uri of the per-app limits table (apps).
 */
public final class PacketTable {

    public static final Uri TABLE_NAME = Uri.parse("content://" + DataProvider.AUTHORITY + "/apps");
}

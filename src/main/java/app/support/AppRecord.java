/*
 * Keeps a registry of apps, each an app name plus its first package name, stored in a content
 * provider table and mirrored in a static list that is loaded on first use. Both register
 * overloads go through registerInternal. It compares the incoming first package name with the
 * cached records, then skips, inserts or updates the row and brings the cache in line. A fresh
 * insert also binds DataUsageService to add a usage entry. Every access to the cache goes through
 * static synchronized methods.
 */
package app.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.db.DataProvider;
import com.pelvevik.DinoApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class AppRecord {

    public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/app");

    public final String appName;
    public final String pkg1Name;

    /**
     * Cached rows of the app table; null until registerInternal or iterateRecords first loads it,
     * after which it is edited in place rather than reloaded.
     */
    private static ArrayList<AppRecord> records;

    /**
     * Generic Context path: an app whose first package name is already cached is left alone,
     * otherwise a new row is inserted.
     */
    public static synchronized void register(final Context context, AppInfo appInfo) {
        registerInternal(context, appInfo, true, false);
    }

    /**
     * DinoApp path: an existing record with the same first package name is rewritten with an
     * update, otherwise a new row is inserted. Since DinoApp is passed where a Context is
     * expected, a DinoApp argument selects this more specific overload.
     */
    public static synchronized void register(final DinoApp dinoApp, AppInfo appInfo) {
        registerInternal(dinoApp, appInfo, false, true);
    }

    private static synchronized void registerInternal(final Context context, AppInfo appInfo, final boolean fromOther, final boolean overwrite) {
        if (records == null) {
            records = loadRecords(context);
        }
        boolean update = false;
        final String appName = appInfo.appName;
        final String pkg1Name;
        {
            final PackageNames pkgNames = appInfo.packageNames;
            // An app with no package names gets a null key, and Objects.equals below treats two
            // null keys as a match.
            pkg1Name = pkgNames.names.length > 0 ? pkgNames.names[0] : null;
        }
        // The loop does not stop at the first match. With fromOther set, any match returns before
        // anything is written; otherwise update takes the value of overwrite.
        for (AppRecord ar : records) {
            if (Objects.equals(ar.pkg1Name, pkg1Name)) {
                if (fromOther) {
                    // Already registered
                    return;
                }
                // Update existing record
                update = overwrite;
            }
        }
        {
            final ContentValues values = new ContentValues();
            values.put("appName", appName);
            values.put("pkg1Name", pkg1Name);
            values.put("appType", 1);
            // Only a fresh insert creates a usage entry and posts the usage lists; an update
            // leaves the usage service as it is.
            if (update) {
                context.getContentResolver().update(CONTENT_URI, values, "pkg1Name = ?", new String[]{pkg1Name});
                // Drops every cached record with this key, so the add below leaves exactly one
                // refreshed record.
                records.removeIf(ar -> Objects.equals(ar.pkg1Name, pkg1Name));
            } else {
                context.getContentResolver().insert(CONTENT_URI, values);
                DataUsageService.bind(new DataUsageService.UsageCallback() {
                    @Override
                    public final void onReady(DataUsageService service) {
                        final DataUsageEntry entry = new DataUsageEntry(pkg1Name, appName);
                        synchronized (service) {
                            service.appsByPackage.put(pkg1Name, entry);
                        }
                        EventBus2.getDefault().post(new Messages.UsageListsEvent(0, service.appsByPackage, service.monthlyApps, service.travelApps));
                    }
                });
            }
            // Runs after both insert and update, so the cache mirrors the row just written without
            // a reload.
            records.add(new AppRecord(appName, pkg1Name));
        }
    }

    /**
     * Reads every row of the app table into a new list. Any exception ends the read early and
     * keeps the rows gathered so far, possibly none; a returned cursor is closed in finally.
     */
    private static ArrayList<AppRecord> loadRecords(final Context context) {
        final ArrayList<AppRecord> records = new ArrayList<>();
        {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(CONTENT_URI,
                        null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    final String appName = c.getString(c.getColumnIndexOrThrow("appName"));
                    final String pkg1Name = c.getString(c.getColumnIndexOrThrow("pkg1Name"));
                    records.add(new AppRecord(appName, pkg1Name));
                    c.moveToNext();
                }
            } catch (final Exception e) {
                // ignore
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return records;
    }

    /**
     * Returns an iterator over the shared cached list itself, not a copy, loading it first if
     * needed.
     */
    public static synchronized Iterator<AppRecord> iterateRecords(final Context context) {
        if (records == null) {
            records = loadRecords(context);
        }
        return records.iterator();
    }

    private AppRecord(final String appName, final String pkg1Name) {
        this.appName = appName;
        this.pkg1Name = pkg1Name;
    }

}

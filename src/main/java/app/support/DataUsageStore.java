/*
 * Reads and writes per-app data usage and limits through the ContentResolver; every public method
 * locks the instance. knownPackets caches which packages already have an apps row, so ensurePacket
 * inserts only new ones once flush has loaded the cache. Days are stored as dayFormat strings and
 * compared with SQL date(). addUsage reads a day's row and writes the sum back through putDay.
 * getUsage and getDayTotal read the summary URI and add across every day from a start day on.
 */
package app.support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.pixplicity.dinolib.app.AppInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import support.AppsTable;
import support.UsageTable;

/**
 * Stored usage, through the provider: one daily_log row per app, day and abroad flag with that
 * day's bytes, and one apps row per app with its monthly and travel limits (-1 for none) and
 * whether it is blocked for being over a limit.
 */
public final class DataUsageStore {

    public final ContentResolver db;
    /**
     * The same resolver as db, under a second name.
     */
    public final ContentResolver database;
    /**
     * Format of daily_log.day, in local time.
     */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Packages that have an apps row.
     */
    public final Set<String> knownPackets = new HashSet<>();
    /**
     * Used only by getUsage, for app labels and the package manager.
     */
    private final Context context;

    public DataUsageStore(Context context) {
        this.context = context;
        db = context.getContentResolver();
        database = db;
    }

    /**
     * Reloads knownPackets from the apps table.
     */
    public synchronized void flush() {
        // Clearing first makes the set match the table. Before the first flush the set is empty,
        // so ensurePacket inserts every package it is given.
        knownPackets.clear();
        Cursor cursor = db.query(AppsTable.CONTENT_URI, new String[]{"packet"}, null, null, null);
        while (cursor.moveToNext()) {
            knownPackets.add(cursor.getString(0));
        }
        cursor.close();
    }

    public synchronized void ensurePacket(String packet, long travelLimit, long monthlyLimit) {
        // Only the cached set is checked, not the table itself.
        if (!knownPackets.contains(packet)) {
            insertPacket(packet, travelLimit, monthlyLimit);
        }
    }

    public synchronized void insertPacket(String packet, long travelLimit, long monthlyLimit) {
        ContentValues values = new ContentValues();
        values.put("packet", packet);
        // travelLimit goes to transfer_limit_period and monthlyLimit to transfer_limit_monthly.
        // getPacketTotals returns them monthly first.
        values.put("transfer_limit_period", travelLimit);
        values.put("transfer_limit_monthly", monthlyLimit);
        db.insert(AppsTable.CONTENT_URI, values);
        // Recording the package here keeps later ensurePacket calls from inserting it again.
        knownPackets.add(packet);
    }

    /**
     * @return the app's bytes per (local midnight, abroad) from the given day on
     */
    public synchronized Map<Pair<Date, Boolean>, Long> getDailyMap(String packet, Date from) {
        Map<Pair<Date, Boolean>, Long> days = new HashMap<>();
        Cursor cursor = db.query(UsageTable.CONTENT_URI, new String[]{"day", "is_abroad", "current_transfer"},
                "packet = ? AND day >= date(?)", new String[]{packet, dayFormat.format(from)}, null);
        while (cursor.moveToNext()) {
            try {
                // Parsing gives local midnight of the stored day, so keys equal Dates made the
                // same way. A day with both an abroad row and a home row yields two entries.
                days.put(new Pair<>(dayFormat.parse(cursor.getString(0)), cursor.getInt(1) != 0), cursor.getLong(2));
            } catch (ParseException e) {
                // not a day; skip the row
            }
        }
        cursor.close();
        return days;
    }

    /**
     * @return the app's monthly and travel limits, -1 for none
     */
    public synchronized Pair<Long, Long> getPacketTotals(String packet) {
        Cursor cursor = db.query(AppsTable.CONTENT_URI, new String[]{"transfer_limit_monthly", "transfer_limit_period"},
                "packet = ?", new String[]{packet}, null);
        // A package with no apps row gets (-1, -1), the same as having no limits.
        Pair<Long, Long> limits = cursor.moveToFirst() ? new Pair<>(cursor.getLong(0), cursor.getLong(1)) : new Pair<>(-1L, -1L);
        cursor.close();
        return limits;
    }

    /**
     * @return the bytes of all apps from the given day on
     */
    public synchronized long getDayTotal(Date from) {
        // Sums over all packages and both abroad flags.
        Cursor cursor = db.query(UsageTable.SUMMARY_URI, new String[]{"SUM(current_transfer)"},
                "day >= date(?)", new String[]{dayFormat.format(from)}, null);
        long total = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return total;
    }

    /**
     * Stores today's bytes of the app.
     */
    public synchronized void saveDayTotal(String packet, long bytes, boolean abroad) {
        // Overwrites today's row with the given bytes instead of adding to it, unlike addUsage.
        putDay(packet, bytes, new Date(), abroad);
    }

    public synchronized void setBlocked(String packet, boolean blocked) {
        ContentValues values = new ContentValues();
        values.put("blocked", blocked ? 1 : 0);
        // Only updates an existing row; a package without an apps row is left unchanged.
        db.update(AppsTable.CONTENT_URI, values, "packet = ?", new String[]{packet});
    }

    /**
     * Adds bytes to the app's row of the given day.
     */
    public synchronized void addUsage(String packet, long bytes, Date day, boolean abroad) {
        Cursor cursor = db.query(UsageTable.CONTENT_URI, new String[]{"current_transfer"},
                "packet = ? AND day = date(?) AND is_abroad = ?", new String[]{packet, dayFormat.format(day), abroad ? "1" : "0"}, null);
        // With no row for that app, day and flag, the sum starts from 0. For example, 300 stored
        // plus 200 new writes 500.
        long stored = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        // The read and the write happen under this instance's lock, so two addUsage calls on the
        // same store cannot lose an update.
        putDay(packet, stored + bytes, day, abroad);
    }

    /**
     * Takes no lock itself; both of its callers already hold it.
     */
    private void putDay(String packet, long bytes, Date day, boolean abroad) {
        ContentValues values = new ContentValues();
        values.put("packet", packet);
        values.put("current_transfer", bytes);
        values.put("day", dayFormat.format(day));
        values.put("is_abroad", abroad ? 1 : 0);
        // daily_log replaces the row of the same app, day and flag
        db.insert(UsageTable.CONTENT_URI, values);
    }

    /**
     * @return one entry per app that used data from the given day on (the media server under its
     * string name): all days in monthlyBytes, or
     * only the days abroad in travelBytes
     */
    public synchronized ArrayList<DataUsageEntry> getUsage(Date from, boolean monthly) {
        // LinkedHashMap keeps apps in the order of their first row.
        Map<String, DataUsageEntry> entries = new LinkedHashMap<>();
        // Travel mode adds is_abroad = 1, so only days abroad count. Rows with zero bytes are left
        // out in both modes.
        Cursor cursor = db.query(UsageTable.SUMMARY_URI, new String[]{"packet", "current_transfer"},
                "day >= date(?) AND current_transfer > 0" + (monthly ? "" : " AND is_abroad = 1"),
                new String[]{dayFormat.format(from)}, null);
        while (cursor.moveToNext()) {
            String packet = cursor.getString(0);
            DataUsageEntry entry = entries.get(packet);
            if (entry == null) {
                // The media server entry is named through AppInfo.getMediaServer; every other
                // package uses its package-manager label.
                entry = new DataUsageEntry(packet, packet.equals("nonpkg.mediaserver") ? AppInfo.getMediaServer(context).appName
                        : AppInfo.getLabel(context.getPackageManager(), packet));
                entries.put(packet, entry);
            }
            // Each call fills only one of an entry's two totals. The other keeps whatever value
            // DataUsageEntry starts with.
            if (monthly) {
                entry.monthlyBytes += cursor.getLong(1);
            } else {
                entry.travelBytes += cursor.getLong(1);
            }
        }
        cursor.close();
        return new ArrayList<>(entries.values());
    }
}

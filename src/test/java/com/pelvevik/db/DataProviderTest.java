/*
 * Exercises the app's content provider end to end through the application's ContentResolver. Each
 * test builds URIs under one authority, writes rows as string ContentValues and reads them back as
 * lists of column strings, so every assertion compares plain text. Besides plain table access, it
 * covers sub-paths that route to the same table or to grouped views, cursor extras that carry
 * counts, a combined per-package view fed by package installs and firewall rules, and the URIs the
 * provider rejects. Every helper closes the cursor it drains, so each query result is read exactly
 * once.
 */
package com.pelvevik.db;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.pixplicity.dinolib.app.PackageInstallReceiver;
import com.pixplicity.dinolib.app.PackageNames;
import com.pelvevik.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import support.Firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content provider's URIs.
 */
@RunWith(HostRunner.class)

public class DataProviderTest {

    /**
     * Set fresh before every test from the Robolectric application, so no test reuses a resolver
     * from an earlier one.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Paths may carry extra segments, such as "daily_log/daily" or "pending/pkgs/b2,x", which
     * select a sub-view of a table.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://com.pelvevik.provider/" + path);
    }

    /**
     * Takes alternating key/value pairs and stores every value as text through String.valueOf, so
     * 5 becomes "5" and 1.5 becomes "1.5". An odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Reads the named column from each remaining row in cursor order, then closes the cursor. A
     * column missing from the result throws IllegalArgumentException through
     * getColumnIndexOrThrow, and a null cursor throws NullPointerException.
     */
    private List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values;
    }

    /**
     * Runs a full query with no projection, selection or sort, so rows come back in whatever order
     * the provider returns.
     */
    private List<String> read(String path, String column) {
        return column(resolver.query(uri(path), null, null, null, null), column);
    }

    @Test
    public void tablesInsertQueryUpdateAndDelete() {
        // Each pair is a table path and a text column, used both as the written value and as the
        // selection key.
        String[][] tables = {{"pending", "appName"}, {"filter", "appName"}, {"daily_log", "packet"}, {"apps", "packet"},
                {"tariff", "unit"}, {"app", "appName"}};
        for (String[] table : tables) {
            // Writing "a" and then renaming it to "b" lets the IN query below show that the update
            // replaced the row rather than adding one: only "b" may come back.
            resolver.insert(uri(table[0]), values(table[1], "a"));
            assertEquals(table[0], 1, resolver.update(uri(table[0]), values(table[1], "b"), table[1] + " = ?", new String[]{"a"}));
            assertEquals(table[0], List.of("b"), column(resolver.query(uri(table[0]), null, table[1] + " IN (?, ?)", new String[]{"a", "b"}, null), table[1]));
            // The "app" table is checked only for insert, update and query, and its row is left in
            // place.
            if (!table[0].equals("app")) {
                assertEquals(table[0], 1, resolver.delete(uri(table[0]), table[1] + " = ?", new String[]{"b"}));
                assertEquals(table[0], List.of(), read(table[0], table[1]));
            }
        }
        resolver.insert(uri("purchased"), values("sku", "premium"));
        assertEquals(List.of("premium"), read("purchased", "sku"));
        // A delete with no selection on "purchased" reports the one row it removed, unlike
        // daily_log further down.
        assertEquals(1, resolver.delete(uri("purchased"), null, null));
    }

    @Test
    public void subUrisServeTheirTable() {
        // Both inserts share packet, day and is_abroad, and the query below expects only the
        // second transfer, 7. An insert on this sub-path therefore leaves one row per key, holding
        // the later value.
        resolver.insert(uri("daily_log/daily"), values("packet", "p", "day", "2024-01-02", "is_abroad", 0, "current_transfer", 5));
        resolver.insert(uri("daily_log/daily"), values("packet", "p", "day", "2024-01-02", "is_abroad", 0, "current_transfer", 7));
        resolver.insert(uri("daily_log"), values("packet", "q", "day", "2024-01-03", "is_abroad", 1, "current_transfer", 3));
        assertEquals(List.of("7"), column(resolver.query(uri("daily_log/daily"), null, "packet = ?", new String[]{"p"}, null), "current_transfer"));
        // The projection is passed through with its alias. Row p holds 7 and row q holds 3, and
        // both days fall on or after 2024-01-01, so the sum is 7 + 3 = 10 under the column name
        // "total".
        assertEquals(List.of("10"), column(resolver.query(uri("daily_log/appsFromDate"), new String[]{"SUM(current_transfer) total"},
                "day >= date(?)", new String[]{"2024-01-01"}, null), "total"));
        assertEquals(1, resolver.update(uri("daily_log/daily"), values("current_transfer", 8), "packet = ?", new String[]{"p"}));

        resolver.insert(uri("apps"), values("packet", "p"));
        // These updates pass no selection; only the row for packet p exists here, so it is the one
        // each sub-path changes.
        resolver.update(uri("apps/monthly"), values("transfer_limit_monthly", 100), null, null);
        resolver.update(uri("apps/period"), values("transfer_limit_period", 50), null, null);
        resolver.update(uri("apps/block"), values("blocked", 1), null, null);
        assertEquals(List.of("100"), read("apps/monthly", "transfer_limit_monthly"));
        assertEquals(List.of("50"), read("apps/period", "transfer_limit_period"));
        assertEquals(List.of("1"), read("apps/block", "blocked"));

        resolver.insert(uri("tariff"), values("mcc", 204, "tariff", 1.5, "unit", "MB"));
        // A tariff/unit update narrowed by mcc changes the unit of the row inserted just above
        // from "MB" to "kB".
        resolver.update(uri("tariff/unit"), values("unit", "kB"), "mcc = ?", new String[]{"204"});
        assertEquals(List.of("kB"), read("tariff/unit", "unit"));
    }

    @Test
    public void pendingLogIsGroupedAndFoundByPackage() {
        // Two of the three rows share app A and package a, with createdData 1 and 3, which drives
        // the group counts checked below.
        resolver.insert(uri("pending"), values("appName", "A", "pkgName", "a", "createdData", 1));
        resolver.insert(uri("pending"), values("appName", "B", "pkgName", "b", "pkg2Name", "b2", "createdData", 2));
        resolver.insert(uri("pending"), values("appName", "A", "pkgName", "a", "createdData", 3));

        // The grouped view returns one row per app name, so A appears once despite its two rows.
        assertEquals(List.of("A", "B"), read("pending/grouped", "appName"));
        // Sorted by pkgName, package a has two rows whose largest createdData is 3, and b has one
        // row with 2, hence "a:2:3" and "b:1:2".
        Cursor byPackage = resolver.query(uri("pending/groupedByPkg1"), new String[]{"pkgName", "groupCount", "createdDateMax"},
                null, null, "pkgName");
        assertEquals(List.of("a:2:3", "b:1:2"), rows(byPackage));
        // The last segment is a comma-separated package list. b2 matches the second package of row
        // B and x matches nothing, so only B comes back.
        assertEquals(List.of("B"), read("pending/pkgs/b2,x", "appName"));
    }

    /**
     * Reads the first three columns by position, so callers must pass a projection in the order
     * the output should follow.
     */
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + ":" + cursor.getString(1) + ":" + cursor.getString(2));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void globalRulesComeBlockingFirstWithTheirCounts() {
        // Three rules apply to every package ("*"): one blocking rule with priority -10 and two
        // with 10. The fourth rule names one app and must stay out of the global view.
        resolver.insert(uri("filter"), values("pkgName", "*", "priority", 10));
        resolver.insert(uri("filter"), values("pkgName", "*", "priority", -10));
        resolver.insert(uri("filter"), values("pkgName", "*", "priority", 10));
        resolver.insert(uri("filter"), values("pkgName", "app", "priority", -10));

        Cursor global = resolver.query(uri("filter/global"), new String[]{"priority"}, null, null, null);
        // The extras count the global rules on each side: "pre" is 1, the number of -10 rules, and
        // "post" is 2, the number of 10 rules.
        assertEquals(1, global.getExtras().getInt("pre"));
        assertEquals(2, global.getExtras().getInt("post"));
        // Rows come back ordered by priority, with the -10 rule ahead of both 10 rules.
        assertEquals(List.of("-10", "10", "10"), column(global, "priority"));
        // The noObserver path returns all four rules, including the per-app one.
        assertEquals(4, read("filter/noObserver", "priority").size());
    }

    @Test
    public void combinedListsAppGroupsWithTheirRules() {
        Application app = RuntimeEnvironment.getApplication();
        // Both packages get the same uid, 10100, and the receiver is told of each install, so the
        // combined view can join them into one group.
        for (String name : new String[]{"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.uid = 10100;
            shadowOf(app.getPackageManager()).installPackage(info);
            new PackageInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
        }
        // Sets a block rule, through the firewall rather than the provider, for a package that is
        // never installed.
        Firewall.getInstance(app).setRule(Firewall.Scope.APP, "gone", PackageNames.of(new String[]{"com.example.gone"}), Firewall.RuleType.BLOCK);
        // Adds a network-1 rule with priority 10 for com.example.two, which should show as
        // hasAllow1 = 1 on its group.
        resolver.insert(uri("filter"), values("pkgName", "com.example.two", "network", 1, "priority", 10, "serverHost", "example.com"));
        resolver.insert(uri("app"), values("appName", "Media", "pkg1Name", "nonpkg.mediaserver", "appType", 1));

        // Each row is flattened to its seven columns joined by spaces. The list is sorted again in
        // Java before the comparison, so the assertion does not depend on how the provider orders
        // sqrIn.
        Cursor combined = resolver.query(uri("combined"), null, null, null, "sqrIn");
        List<String> rows = new ArrayList<>();
        while (combined.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : new String[]{"sqrIn", "leaderPkgName", "install", "policy0", "policy1", "hasAllow0", "hasAllow1"}) {
                row.append(combined.getString(combined.getColumnIndexOrThrow(column))).append(' ');
            }
            rows.add(row.toString().trim());
        }
        combined.close();
        assertFalse("this app is not listed", String.join(";", rows).contains(app.getPackageName()));
        // The shared-uid packages form one row with sqrIn "com.example.one,com.example.two" and
        // leader com.example.one. The uninstalled blocked package gets install 1 and both policies
        // 2. The media entry from the app table stands alone with all zeros.
        assertEquals(List.of("com.example.gone com.example.gone 1 2 2 0 0",
                        "com.example.one,com.example.two com.example.one 0 0 0 0 1",
                        "nonpkg.mediaserver nonpkg.mediaserver 0 0 0 0 0"),
                rows.stream().sorted().collect(Collectors.toList()));

        // Querying one member package returns its whole group's values in the cursor's extras
        // rather than in rows.
        Cursor group = resolver.query(uri("combined/com.example.two"), null, null, null, null);
        assertEquals("com.example.one,com.example.two", group.getExtras().getString("sqrIn"));
        assertEquals(1, group.getExtras().getInt("hasAllow1"));
        group.close();
    }

    @Test
    public void dailyLogDeleteWithoutSelectionRecreatesTheTable() {
        resolver.insert(uri("daily_log"), values("packet", "p", "day", "2024-01-02", "is_abroad", 0, "current_transfer", 5));
        // With no selection the provider reports 0 deleted rows, yet the read below finds the
        // table empty, so the count cannot tell whether rows were removed.
        assertEquals(0, resolver.delete(uri("daily_log"), null, null));
        assertEquals(List.of(), read("daily_log", "packet"));
    }

    @Test
    public void unservedUrisAreRejected() {
        // Numeric ids on pending and filter, an unknown sub-path of daily_log and an unknown table
        // all fail the same way.
        for (String path : new String[]{"pending/1", "filter/1", "daily_log/fromDate", "unknown"}) {
            try {
                resolver.query(uri(path), null, null, null, null);
                fail(path);
            } catch (IllegalArgumentException expected) {
                // the provider serves no such URI
            }
        }
        try {
            // getType throws even for a path that query serves.
            resolver.getType(uri("pending"));
            fail("getType");
        } catch (IllegalArgumentException expected) {
            // no type for any URI
        }
    }
}

/*
 * Turns the installed packages and two database tables into one list of AppEntry groups, then
 * serves that list as cursors. setDatabaseHelper does all the reading: it takes installed package
 * groups first, then app table rows whose package is not yet grouped, then filter rules, which can
 * add uninstalled groups and set the flags of every matching group. queryAll and query only read
 * the list, so setPackageManager must come before setDatabaseHelper, and setDatabaseHelper before
 * any query. A row's _id is the group's index in the list.
 */
package app.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.PackageNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the combined view of the provider: the installed apps grouped by uid, the uids without a
 * package from the app table, and uninstalled apps that still have rules, each with its rules.
 */
public final class AppMapper {

    /**
     * The order must match the array built by row. Index 0 is the list index, and query copies
     * columns 1 onward into the extras.
     */
    private static final String[] COLUMNS = {"_id", "groupName", "leaderPkgName", "leaderAppName", "install", "sqrIn",
            "policy0", "hasAllow0", "hasDeny0", "policy1", "hasAllow1", "hasDeny1"};

    /**
     * Null until setDatabaseHelper runs, and rebuilt from scratch on each call.
     */
    public List<AppEntry> apps;
    private PackageManager packageManager;
    private Context context;

    public void setPackageManager(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reads the groups; set the package manager first.
     */
    public void setDatabaseHelper(DatabaseHelper databaseHelper) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        apps = new ArrayList<>();
        // Every package name already placed in a group. App table rows and filter rules whose
        // first package appears here add no new group.
        ArrayList<String> known = new ArrayList<>();
        for (List<String> group : PackageCache.groups(packageManager).values()) {
            ArrayList<String> labels = new ArrayList<>();
            for (String packageName : group) {
                labels.add(AppInfo.getLabel(packageManager, packageName));
            }
            // The group name is all labels joined by commas, with the first package's label as
            // leader. Each group needs at least one package, because labels.get(0) here and
            // names[0] in row are read.
            apps.add(new AppEntry(TextUtils.join(",", labels), labels.get(0), PackageNames.of(group.toArray(new String[0])), 0));
            known.addAll(group);
        }
        // For an app table row, the app name serves as both group and leader name, and pkg1Name is
        // the only package.
        Cursor special = db.query("app", new String[]{"appName", "pkg1Name"}, null, null, null, null, null);
        while (special.moveToNext()) {
            if (!known.contains(special.getString(1))) {
                apps.add(new AppEntry(special.getString(0), special.getString(0), PackageNames.of(new String[]{special.getString(1)}), 0));
                known.add(special.getString(1));
            }
        }
        special.close();
        // Columns by index: 0 appName, 1 to 3 package names, 4 network, 5 priority, 6 serverHost.
        Cursor rules = db.query("filter", new String[]{"appName", "pkgName", "pkg2Name", "pkg3Name", "network", "priority", "serverHost"},
                null, null, null, null, null);
        while (rules.moveToNext()) {
            ArrayList<String> names = new ArrayList<>();
            // Collects the non-null package columns in order, so a rule with one package gives a
            // one-element list.
            for (int column = 1; column <= 3; column++) {
                if (!rules.isNull(column)) {
                    names.add(rules.getString(column));
                }
            }
            // If a rule's first package is in no group yet, the rule creates a group with install
            // 1, so rules for uninstalled apps still appear. A rule with no packages creates
            // nothing and matches no group.
            if (!names.isEmpty() && !known.contains(names.get(0))) {
                apps.add(new AppEntry(rules.getString(0), rules.getString(0), PackageNames.of(names.toArray(new String[0])), 1));
                known.addAll(names);
            }
            // Used directly as an index into the two-slot arrays, so only 0 (Wi-Fi) and 1 (mobile)
            // fit.
            int network = rules.getInt(4);
            for (AppEntry entry : apps) {
                // The rule applies to every group that shares any package with it, including a
                // group it has just created.
                if (!Collections.disjoint(Arrays.asList(entry.packages.names), names)) {
                    // A rule with no server host is app-wide: a positive priority gives policy 1
                    // and anything else gives 2. A later app-wide rule on the same network
                    // overwrites an earlier one. For example, a Wi-Fi rule with priority 5 and no
                    // host sets policy[0] to 1. A rule with a host only sets hasAllow or hasDeny.
                    if (rules.isNull(6)) {
                        entry.policy[network] = rules.getInt(5) > 0 ? 1 : 2;
                    } else if (rules.getInt(5) > 0) {
                        entry.hasAllow[network] = true;
                    } else {
                        entry.hasDeny[network] = true;
                    }
                }
            }
        }
        rules.close();
    }

    /**
     * @param uninstalledOnly whether to leave out the installed apps
     */
    public Cursor queryAll(boolean uninstalledOnly) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < apps.size(); i++) {
            // With uninstalledOnly set, only groups that came from filter rules alone are listed.
            if (!uninstalledOnly || !isInstalled(apps.get(i))) {
                cursor.addRow(row(i));
            }
        }
        return cursor;
    }

    /**
     * The groups holding any of the packages; the first one's columns are also the extras.
     */
    public Cursor query(String packagesCsv) {
        // The CSV is split into package names, and a group matches if it shares any one of them.
        List<String> wanted = Arrays.asList(PackageNames.fromCsv(packagesCsv).names);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        Bundle extras = new Bundle();
        for (int i = 0; i < apps.size(); i++) {
            if (!Collections.disjoint(Arrays.asList(apps.get(i).packages.names), wanted)) {
                Object[] row = row(i);
                // Only the first matching row fills the extras. If nothing matches, the extras
                // stay empty and the cursor has no rows.
                if (cursor.getCount() == 0) {
                    for (int column = 1; column < COLUMNS.length; column++) {
                        // row holds Integer values for the index, install flag and rule flags, and
                        // String values for the names.
                        if (row[column] instanceof Integer) {
                            extras.putInt(COLUMNS[column], (Integer) row[column]);
                        } else {
                            extras.putString(COLUMNS[column], (String) row[column]);
                        }
                    }
                }
                cursor.addRow(row);
            }
        }
        cursor.setExtras(extras);
        return cursor;
    }

    /**
     * The flags become 1 or 0 ints, and sqrIn is every package of the group joined by commas. _id
     * identifies a group only until the list is rebuilt.
     */
    private Object[] row(int index) {
        AppEntry entry = apps.get(index);
        return new Object[]{index, entry.groupName, entry.packages.names[0], entry.leaderAppName, entry.install,
                TextUtils.join(",", entry.packages.names),
                entry.policy[0], entry.hasAllow[0] ? 1 : 0, entry.hasDeny[0] ? 1 : 0,
                entry.policy[1], entry.hasAllow[1] ? 1 : 0, entry.hasDeny[1] ? 1 : 0};
    }

    /**
     * Groups from the package cache and the app table count as installed; only groups created from
     * filter rules do not.
     */
    public static boolean isInstalled(AppEntry entry) {
        return entry.install == 0;
    }
}

/*
 * Builds one immutable description per uid from PackageManager on the first lookup, then serves it
 * from a static SparseArray. For a uid with packages, the names are sorted, so the leader and the
 * joined label list come out the same on every lookup. A uid without packages is named after the
 * uid, and the "media" uid maps to a media server entry taken from a string resource. Icons are
 * cached separately by package name. Both caches are guarded by the class lock and emptied
 * together by clearCache, after which everything is read again.
 */
package com.pixplicity.dinolib.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.support.ResourceIds;

/**
 * The app behind one Linux uid, as the firewall sees it: every package sharing the uid (sorted,
 * the first one leads), the leader's label and all labels. A uid without a package, such as a
 * system daemon, has kind 1 and the single name "nonpkg." plus the uid's name.
 */
public final class AppInfo {

    /**
     * Entries are never replaced. A package installed or removed later under a cached uid stays
     * unseen until clearCache runs.
     */
    private static final SparseArray<AppInfo> byUid = new SparseArray<>();
    /**
     * Keyed by any name passed in. A name that is not an installed package, such as one starting
     * with "nonpkg.", is stored with the default activity icon.
     */
    private static final HashMap<String, Drawable> icons = new HashMap<>();

    /**
     * 0 for a uid with packages, 1 for a uid without one.
     */
    public final int kind;
    public final PackageNames packageNames;
    /**
     * The leading package.
     */
    public final String packageName;
    /**
     * Label of the leading package.
     */
    public final String appName;
    /**
     * label always equals appName and name always equals allAppName, since both pairs are set from
     * the same constructor arguments.
     */
    public final String label;
    /**
     * Labels of all packages, joined by commas; this is the group's name.
     */
    public final String allAppName;
    public final String name;

    /**
     * packages must hold at least one element, because element 0 becomes the leader.
     */
    private AppInfo(int kind, String[] packages, String appName, String allAppName) {
        this.kind = kind;
        this.packageNames = PackageNames.of(packages);
        this.packageName = packages[0];
        this.appName = appName;
        this.label = appName;
        this.allAppName = allAppName;
        this.name = allAppName;
    }

    /**
     * @return the app owning the uid, or null when the uid has neither a package nor a name
     */
    public static synchronized AppInfo lookup(Context context, int uid) {
        // A miss is never stored. A uid for which lookup returned null goes to PackageManager
        // again on every call.
        AppInfo info = byUid.get(uid);
        if (info != null) {
            return info;
        }
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            String uidName = pm.getNameForUid(uid);
            if (uidName == null) {
                return null;
            }
            // The media server runs as the "media" uid.
            info = uidName.equals("media") ? getMediaServer(context)
                    : new AppInfo(1, new String[]{"nonpkg." + uidName}, uidName, uidName);
        } else {
            // Sorting a copy leaves PackageManager's array untouched, and it makes the leader
            // independent of the order PackageManager reports. For example, {"b.app","a.app"}
            // becomes {"a.app","b.app"}, so "a.app" leads and its label comes first in allAppName.
            packages = packages.clone();
            Arrays.sort(packages);
            ArrayList<String> labels = new ArrayList<>();
            for (String packageName : packages) {
                labels.add(getLabel(pm, packageName));
            }
            // labels follows packages index for index, so labels.get(0) is the leader's label. Two
            // labels give a name such as "Alpha,Beta"; a comma inside a label is not escaped.
            info = new AppInfo(0, packages, labels.get(0), TextUtils.join(",", labels));
        }
        byUid.put(uid, info);
        return info;
    }

    public static String getLabel(PackageManager pm, String packageName) {
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown or removed package shows under its package name instead of failing the
            // lookup.
            return packageName;
        }
    }

    public static AppInfo getMediaServer(Context context) {
        // Every call builds a new object; only lookup caches it, under the uid it was asked for.
        String label = context.getString(ResourceIds.StringResIds.mediaserver_name);
        return new AppInfo(1, new String[]{"nonpkg.mediaserver"}, label, label);
    }

    public static synchronized void clearCache() {
        byUid.clear();
        icons.clear();
    }

    /**
     * @return the package's icon if it was loaded before; otherwise it is loaded when
     * loadIfMissing is set, and null is returned when not
     */
    public static Drawable getIcon(Context context, String packageName, boolean loadIfMissing) {
        // The lock is held only for the map read, not during loading, so a slow PackageManager
        // call blocks no other icon or lookup call. Two threads that miss the same name may both
        // load it, and the later put wins.
        synchronized (AppInfo.class) {
            Drawable icon = icons.get(packageName);
            if (icon != null || !loadIfMissing) {
                return icon;
            }
        }
        return loadIcon(context, packageName);
    }

    /**
     * Loads the package's icon, or the default icon for a name that is no installed package.
     */
    public static Drawable loadIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable icon;
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // The default icon is cached under the requested name too, so later calls for that
            // name skip PackageManager.
            icon = pm.getDefaultActivityIcon();
        }
        synchronized (AppInfo.class) {
            icons.put(packageName, icon);
        }
        return icon;
    }
}

/*
 * Builds, on the first request, a map from each uid to the sorted names of the packages installed
 * under it. The same map is returned on every later call until clear drops it. Both methods lock
 * on the class, so a build and a clear never overlap.
 */
package app.support;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The installed packages grouped by uid, each group sorted; read once until cleared.
 */
public final class PackageCache {

    private static Map<Integer, List<String>> groups;

    public static synchronized Map<Integer, List<String>> groups(PackageManager pm) {
        if (groups == null) {
            // A TreeMap iterates its uids in ascending order.
            groups = new TreeMap<>();
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                // Several packages can share one uid, so each uid maps to a list rather than a
                // single name.
                List<String> group = groups.get(info.uid);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(info.uid, group);
                }
                group.add(info.packageName);
            }
            // Each list is sorted once all packages are grouped; for example, b and a under one
            // uid come out as a, b.
            for (List<String> group : groups.values()) {
                Collections.sort(group);
            }
        }
        // Callers get the cached map and lists themselves, so any change a caller makes is seen by
        // later callers until clear.
        return groups;
    }

    public static synchronized void clear() {
        // The next call to groups reads the installed packages again.
        groups = null;
    }
}

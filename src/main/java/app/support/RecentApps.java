/*
 * Keeps a process-wide list of recently seen package names and reports each accepted one to the
 * application as a message. It ignores the app's own package and any package already recorded
 * within the last three minutes. After an accepted record it sends the package plus up to ten of
 * the newest entries. All state is static, and both methods are synchronized on the class, so
 * record and clear never interleave.
 */
package app.support;

import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.DinoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RecentApps {

    private static volatile boolean initialized = false;
    /**
     * 180 * 1000 ms is three minutes; a repeat inside this window returns before any state
     * changes.
     */
    private final static Long windowMillis = 180 * 1000L;
    private final static Map<String, Long> lastSeen = new HashMap<>();
    private final static List<String> recentIds = new ArrayList<>();

    public synchronized static void record(AppInfo info) {
        if (info.packageName.equals(DinoApplication.getInstance()
                .getPackageName())) {
            return;
        }
        if (lastSeen.containsKey(info.packageName) && lastSeen
                .get(info.packageName) + windowMillis > System
                .currentTimeMillis()) {
            // App was already recorded less than three minutes ago; ignore
            return;
        }
        // Remove then re-add moves a repeated package to the end, keeping recentIds ordered oldest
        // to newest with no duplicates.
        if (recentIds.contains(info.packageName)) {
            recentIds.remove(recentIds.indexOf(info.packageName));
        }
        lastSeen.put(info.packageName, System.currentTimeMillis());
        recentIds.add(info.packageName);

        final StringBuilder detail = new StringBuilder();
        detail.append(info.packageName);
        final List<String> recentPrinted = new ArrayList<>();
        recentPrinted.add(info.packageName);
        // Reads newest first, at most ten entries; with 12 ids it reads indexes 11 down to 2.
        // Index 11 is the package just added and is already in recentPrinted, so it is printed
        // only once.
        for (int i = 0; i < 10 && recentIds.size() - i
                != 0; i++) {
            if (!recentPrinted.contains(
                    recentIds.get(
                            recentIds.size() - i - 1
                    )
            )) {
                detail.append(", ")
                        .append(recentIds.get(
                                recentIds.size() - i - 1
                        ));
                recentPrinted.add(
                        recentIds.get(
                                recentIds.size() - i - 1
                        )
                );
            }
        }
        // The ellipsis appears whenever ten or more ids exist, even if all of them were printed.
        if (recentIds.size() >= 10) {
            detail.append("...");
        }
        DinoApplication.getInstance()
                .onMessage(info.packageName, detail.toString());
    }


    public synchronized static void clear() {
        recentIds.clear();
        lastSeen.clear();
    }

}

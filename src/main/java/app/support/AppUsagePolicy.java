/*
 * An immutable value for one app group and its two network policies, built from the combined
 * list's columns. The constructor computes nothing: each chained assignment copies a parameter
 * into a real field and its alias fields at once. Every alias therefore always holds exactly the
 * value of its source field.
 */
package app.support;

import com.pixplicity.dinolib.app.PackageNames;

/**
 * One app group of the combined list with its policies on the two networks (0 and 1). The group
 * is allowed when policy0 is 1, or when policy0 is 0 and hasAllow0 is set. Callers read the same
 * values under several names, which are kept here as aliases.
 */
public final class AppUsagePolicy {

    public final String groupName;
    public final String leaderAppName;
    public final PackageNames packageNames;
    public final String leaderPkgName;
    public final int install;
    public final boolean hasAllow0;
    public final boolean hasDeny0;
    public final int policy0;
    public final boolean hasAllow1;
    public final boolean hasDeny1;
    public final int policy1;

    // Aliases
    public final String name, appName, label, packageName;
    public final PackageNames pkgs, packages;
    public final int mode, kind;
    public final boolean blockedByDefault, system;
    /**
     * Refers back to this same object, not to a separate info record.
     */
    public final AppUsagePolicy appInfo = this;

    public AppUsagePolicy(String groupName, String leaderAppName, PackageNames packageNames,
            String leaderPkgName, int install, boolean hasAllow0, boolean hasDeny0, int policy0,
            boolean hasAllow1, boolean hasDeny1, int policy1) {
        this.groupName = name = appName = groupName;
        this.leaderAppName = label = leaderAppName;
        // All three fields hold the same PackageNames reference, so a change made through one is
        // seen through the others.
        this.packageNames = pkgs = packages = packageNames;
        this.leaderPkgName = packageName = leaderPkgName;
        this.install = install;
        // blockedByDefault and system both carry hasAllow0 as they stand; they are not separate
        // values.
        this.hasAllow0 = blockedByDefault = system = hasAllow0;
        this.hasDeny0 = hasDeny0;
        // mode and kind mirror policy0: 0 means no app-wide rule, 1 allowed, 2 blocked.
        this.policy0 = mode = kind = policy0;
        this.hasAllow1 = hasAllow1;
        this.hasDeny1 = hasDeny1;
        this.policy1 = policy1;
    }
}

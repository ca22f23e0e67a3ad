/*
 * A plain holder that AppMapper builds and then changes in place. The constructor sets the names,
 * packages and install flag, and the filter rules later fill the per-network arrays.
 */
package app.support;

import com.pixplicity.dinolib.app.PackageNames;

/**
 * One group of the combined view: the packages of one uid, or a uid without a package, or an
 * uninstalled app that still has rules. policy is 0 without an app-wide rule, 1 allowed, 2
 * blocked; hasAllow and hasDeny tell of rules for single servers. Index 0 is Wi-Fi, 1 mobile.
 */
public final class AppEntry {

    final String groupName;
    final String leaderAppName;
    final PackageNames packages;
    /**
     * 0 for groups from the package cache or the app table, and 1 for groups created only from
     * filter rules; AppMapper.isInstalled tests for 0.
     */
    final int install;
    final int[] policy = new int[2];
    final boolean[] hasAllow = new boolean[2];
    final boolean[] hasDeny = new boolean[2];

    AppEntry(String groupName, String leaderAppName, PackageNames packages, int install) {
        this.groupName = groupName;
        this.leaderAppName = leaderAppName;
        this.packages = packages;
        this.install = install;
    }

    public PackageNames getPackages() {
        return packages;
    }
}

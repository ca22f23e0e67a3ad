/*
 * A singleton that keeps per-app allow and block rules in the data provider and decides for each
 * connection whether to allow it. setRule rewrites an app's rows. decide checks the usage limits,
 * then the host-specific rules (resolved through the DNS cache), then the app-wide rule read
 * through an in-memory SQLite cache, and finally the pending log. hostUpdater gives DnsCache a
 * callback that writes a resolved host into a pending row.
 */
package support;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.PackageNames;
import com.pixplicity.dinolib.cache.DnsCache;
import com.pixplicity.dinolib.db.DataProvider;

import java.util.ArrayList;
import java.util.HashMap;

import app.support.ExpiringCache;
import app.support.ProviderOperator;

/**
 * The firewall's rules and decisions; the engine also knows it as its rule database and policy
 * engine. Rules are rows of the provider's filter table, one per app and network (0 Wi-Fi, 1
 * mobile), with priority 10 to allow or -10 to block, and a serverHost when the rule is for one
 * server only. The app-wide rule found for a set of packages is cached in an in-memory table,
 * which DinoVpnService empties when the rules change.
 */
public final class Firewall {

    public static final class Scope {
        public static final int APP = 1;
    }

    public static final class RuleType {
        /** allow */
        public static final int ALLOW = 1;
        /** block */
        public static final int BLOCK = 2;
        /** no rule of its own */
        public static final int FALLBACK = 3;
    }

    /**
     * Network types; 0 stands for "not known yet".
     */
    public static final class NetworkType {
        public static final int WIFI = 1;
        public static final int MOBILE = 2;
    }

    /**
     * WAIT_DNS means a host rule exists but the server's IP has no cached name yet.
     */
    public enum Verdict {
        SHOULD_ALLOW, SHOULD_DENY, NO_RULE_NO_PENDING_ENTRY, NO_RULE_DUPLICATE_PENDING_ENTRY, WAIT_DNS
    }

    /**
     * App name to the time its last pending entry was stored; one entry per app and window.
     */
    public static HashMap<String, Long> lastLogged;
    /**
     * The length of that window: one minute.
     */
    public static long windowMillis = 60000;

    private static Firewall instance;

    public final ContentResolver resolver;
    /**
     * The pending access log.
     */
    public final Uri uri;
    private final Uri filterUri;
    /**
     * Reads of the filter table that register no change observer.
     */
    private final Uri ruleUri;
    public final SQLiteDatabase database;
    /**
     * The cache table in the in-memory database. It maps the joined package names and the network
     * to the app-wide priority, which is NULL when the app has none.
     */
    public final String table = "rules";

    /**
     * Synchronized so that two threads cannot create two instances. Using the application context
     * keeps the singleton from holding an Activity.
     */
    public static synchronized Firewall getInstance(Context context) {
        if (instance == null) {
            instance = new Firewall(context.getApplicationContext());
        }
        return instance;
    }

    private Firewall(Context context) {
        resolver = context.getContentResolver();
        uri = Uri.parse("content://" + DataProvider.AUTHORITY + "/pending");
        filterUri = Uri.parse("content://" + DataProvider.AUTHORITY + "/filter");
        ruleUri = Uri.withAppendedPath(filterUri, "noObserver");
        // create(null) opens a new in-memory database, so the cache starts empty in each process
        // and is lost with it.
        database = SQLiteDatabase.create(null);
        // The table has no key on pkgs and network; appPriority inserts a row only after a miss.
        database.execSQL("CREATE TABLE " + table + "(pkgs TEXT, network INTEGER, priority INTEGER)");
    }

    /**
     * Replaces the app-wide rule of the packages, on both networks.
     */
    public void setRule(int scope, String name, PackageNames names, int ruleType) {
        // Only app-wide rows (serverHost NULL) are removed, so per-server rules for the same
        // packages stay.
        String selection = ProviderOperator.buildSelection("pkgName", "pkg2Name", "pkg3Name", names) + " AND serverHost IS NULL";
        resolver.delete(filterUri, selection, ProviderOperator.toArray(ProviderOperator.buildSelectionArgs(3, names)));
        // FALLBACK only deletes, which leaves the app with no rule of its own.
        if (ruleType == RuleType.FALLBACK) {
            return;
        }
        // Writes one row for network 0 (Wi-Fi) and one for network 1 (mobile), so the rule covers
        // both.
        for (int network = 0; network < 2; network++) {
            ContentValues values = new ContentValues();
            values.put("appName", name);
            // Up to three package names fill the three columns; any further names are not stored.
            values.put("pkgName", names.names.length > 0 ? names.names[0] : null);
            values.put("pkg2Name", names.names.length > 1 ? names.names[1] : null);
            values.put("pkg3Name", names.names.length > 2 ? names.names[2] : null);
            values.put("network", network);
            // Every type that reaches here other than ALLOW is BLOCK, because FALLBACK returned
            // above; it stores -10.
            values.put("priority", ruleType == RuleType.ALLOW ? 10 : -10);
            resolver.insert(filterUri, values);
        }
    }

    /**
     * Decides a connection of the packages to the server. The usage limits come first, then the
     * rules for that server's host name (waiting for its reverse lookup if it is not known yet),
     * then the app-wide rule. Without a rule the answer tells whether the app is in the pending
     * log already.
     */
    public Verdict decide(int networkType, byte[] serverIp, int serverPort, PackageNames names) {
        // A deny from the usage limits overrides every rule; any other answer falls through to the
        // rules.
        if (DinoApplication.getInstance().getRuleForNames(names) == Verdict.SHOULD_DENY) {
            return Verdict.SHOULD_DENY;
        }
        // NetworkType 2 maps to the rules' network 1, while Wi-Fi and unknown (0) both map to 0.
        int network = networkType == NetworkType.MOBILE ? 1 : 0;
        String selection = ProviderOperator.buildSelection("pkgName", "pkg2Name", "pkg3Name", names) + " AND network = ?";
        ArrayList<String> argList = ProviderOperator.buildSelectionArgs(3, names);
        // The network is the last argument, matching the "network = ?" placeholder after the
        // package clauses.
        argList.add(String.valueOf(network));
        String[] args = ProviderOperator.toArray(argList);

        // Reads only the server-specific rules of these packages on this network.
        Cursor hosts = resolver.query(ruleUri, new String[]{"serverHost", "priority"}, selection + " AND serverHost IS NOT NULL", args, null);
        try {
            if (hosts.getCount() > 0) {
                // Formats the first four bytes as dotted IPv4, masking each byte so values above
                // 127 do not print as negative. For example, byte -64 prints as 192.
                String ip = String.format("%d.%d.%d.%d", serverIp[0] & 0xFF, serverIp[1] & 0xFF, serverIp[2] & 0xFF, serverIp[3] & 0xFF);
                ExpiringCache.Entry resolved = DnsCache.getInstance().lookup(ip);
                // Host rules exist but the IP has no cached name, so no decision is made yet and
                // the app-wide rule is not consulted.
                if (resolved == null) {
                    return Verdict.WAIT_DNS;
                }
                while (hosts.moveToNext()) {
                    // The first row whose host equals the resolved name decides. If no row
                    // matches, the app-wide rule applies.
                    if (hosts.getString(0).equals(resolved.value)) {
                        // A positive priority allows: 10 allows and -10 denies.
                        return hosts.getInt(1) > 0 ? Verdict.SHOULD_ALLOW : Verdict.SHOULD_DENY;
                    }
                }
            }
        } finally {
            hosts.close();
        }

        // Reuses the network-filtered selection and arguments built above.
        Integer priority = appPriority(names, network, selection, args);
        if (priority != null) {
            return priority > 0 ? Verdict.SHOULD_ALLOW : Verdict.SHOULD_DENY;
        }
        // With no rule at all, the pending log shows whether this app has already been recorded,
        // so a second entry can be avoided.
        Cursor pending = resolver.query(uri, new String[]{"_id"}, ProviderOperator.buildSelection("pkgName", "pkg2Name", "pkg3Name", names),
                ProviderOperator.toArray(ProviderOperator.buildSelectionArgs(3, names)), null);
        try {
            return pending.getCount() > 0 ? Verdict.NO_RULE_DUPLICATE_PENDING_ENTRY : Verdict.NO_RULE_NO_PENDING_ENTRY;
        } finally {
            pending.close();
        }
    }

    /**
     * The app-wide rule's priority, or null when there is none; read through the cache.
     */
    private Integer appPriority(PackageNames names, int network, String selection, String[] args) {
        // The cache key is the package names joined with commas, so a.b and c.d give "a.b,c.d".
        // The same names in another order give a different key.
        String key = TextUtils.join(",", names.names);
        String[] keyArgs = {key, String.valueOf(network)};
        Cursor cached = database.query(table, new String[]{"priority"}, "pkgs = ? AND network = ?", keyArgs, null, null, null);
        try {
            if (cached.moveToFirst()) {
                // A cached NULL stands for "no app-wide rule", which keeps a known absence apart
                // from a miss; only a missing row goes on to the provider.
                return cached.isNull(0) ? null : cached.getInt(0);
            }
        } finally {
            cached.close();
        }
        Integer priority = null;
        Cursor rule = resolver.query(ruleUri, new String[]{"priority"}, selection + " AND serverHost IS NULL", args, null);
        // If several rows match, only the first one is read.
        if (rule.moveToFirst()) {
            priority = rule.getInt(0);
        }
        rule.close();
        ContentValues values = new ContentValues();
        values.put("pkgs", key);
        values.put("network", network);
        // priority may be null, and ContentValues stores it as NULL, so the absence of a rule is
        // cached too.
        values.put("priority", priority);
        // Every miss inserts a row, and the cached value is reused until the table is cleared.
        database.insert(table, null, values);
        return priority;
    }

    /**
     * Fills in the host name of a pending entry once its reverse lookup is done.
     */
    public DnsCache.LookupCallback hostUpdater(final String rowId) {
        return new DnsCache.LookupCallback() {
            @Override
            public void onResolved(String host) {
                // A null host means the lookup found no name, and the pending row is left as it
                // was.
                if (host != null) {
                    ContentValues values = new ContentValues();
                    values.put("serverHost", host);
                    // Updates only the pending row with this _id.
                    resolver.update(uri, values, "_id = ?", new String[]{rowId});
                }
            }
        };
    }
}

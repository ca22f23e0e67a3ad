package com.pixplicity.dinolib.cache;

import java.net.InetAddress;

import app.support.ExpiringCache;

/**
 * Process-wide cache of reverse lookups, keyed by IP string.
 */
public class DnsCache {

	public interface LookupCallback {

		void onResolved(String host);

	}

	private static final DnsCache instance = new DnsCache();

	public static DnsCache getInstance() {
		return instance;
	}

	final ExpiringCache store = new ExpiringCache();
	final Object lock = new Object();

	private DnsCache() {
	}

	public final ExpiringCache.Entry lookup(String ip) {
		synchronized (lock) {
			final ExpiringCache.Entry entry = store.entries.get(ip);
			// An expired entry is treated exactly like a missing one; expiresAt is on the
			// System.nanoTime() clock.
			if (entry == null || entry.expiresAt < System.nanoTime()) {
				return null;
			}
			// Returns a new Entry, never the stored object, so callers hold nothing that the store
			// later changes.
			return new ExpiringCache.Entry(entry.kind, entry.value,
					entry.expiresAt);
		}
	}

	/**
	 * Looks up the host name of an address through the system resolver.
	 *
	 * @return 0 with the name in host[0], 1 when the address has no name, 2 when the lookup
	 * failed
	 */
	public static int getnameinfo(String ip, String[] host) {
		try {
			String name = InetAddress.getByName(ip).getCanonicalHostName();
			if (name.equals(ip)) {
				return 1;
			}
			host[0] = name;
			return 0;
		} catch (Exception e) {
			return 2;
		}
	}
}

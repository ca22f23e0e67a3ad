package com.pixplicity.dinolib.cache;

import app.support.ExpiringCache;

/**
 * Process-wide cache of reverse lookups, keyed by IP string; the native "dns" library is loaded
 * once when the class initialises.
 */
public class DnsCache {

	static {
		System.loadLibrary("dns");
	}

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

	public static native int getnameinfo(String ip, String[] host);
}

package com.pixplicity.dinolib.cache;

import app.support.ExpiringCache;

public final class DnsLookupTask implements Runnable {

	/**
	 * The address whose lookup tells a failed lookup from an unusable resolver; the system
	 * property dns.probe.address points it elsewhere.
	 */
	static final String PROBE_ADDRESS = System.getProperty("dns.probe.address", "8.8.8.8");

	final String ip;
	final DnsCache.LookupCallback callback;
	final DnsCache cache;

	public DnsLookupTask(DnsCache cache, String ip,
			DnsCache.LookupCallback callback) {
		this.cache = cache;
		this.ip = ip;
		this.callback = callback;
	}

	@Override
	public final void run() {
		final String name;
		final String[] out = new String[1];
		// Result 0 caches the name long-lived; 1 caches null short-lived; any other code is first
		// checked by a probe lookup below.
		switch (DnsCache.getnameinfo(ip, out)) {
			case 0: // resolved
				name = out[0];
				synchronized (cache.lock) {
					cache.store.put(ip, name, ExpiringCache.TimeoutType.LONG_LIVED);
				}
				break;
			case 1:
				name = null;
				synchronized (cache.lock) {
					cache.store.put(ip, name, ExpiringCache.TimeoutType.SHORT_LIVED);
				}
				break;
			default:
				// Probe a known address to tell a failed lookup from an
				// unusable resolver
				if (DnsCache.getnameinfo(PROBE_ADDRESS, out) == 0) {
					name = null;
					synchronized (cache.lock) {
						cache.store.put(ip, name, ExpiringCache.TimeoutType.SHORT_LIVED);
					}
				} else {
					name = null;
					synchronized (cache.lock) {
						// The probe failed too, so null is cached with the DEFAULT timeout rather
						// than SHORT_LIVED.
						cache.store.put(ip, name, ExpiringCache.TimeoutType.DEFAULT);
					}
				}
				break;
		}
		// Runs outside the lock; the callback receives null for every result but 0.
		callback.onResolved(name);
	}
}

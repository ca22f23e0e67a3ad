/*
 * Holds up to 512 string values in an LruCache keyed by string, each stamped with a nanoTime
 * deadline chosen by its timeout type; nothing here drops expired entries, and only LRU eviction
 * removes them.
 */
package app.support;

import android.util.LruCache;

public final class ExpiringCache {

    /**
     * 30 seconds is 30 × 1000 ms × 1,000,000 ns, and 30 minutes below is 60 times that.
     */
    private static final long SHORT_TIMEOUT = 30L * 1000 * 1_000_000; // Nanoseconds
    private static final long LONG_TIMEOUT = 30L * 60 * 1000 * 1_000_000; // Nanoseconds

    public static final class TimeoutType {

        public static final int LONG_LIVED = 1;

        public static final int SHORT_LIVED = 2;

        public static final int DEFAULT = 3;

        private static final int[] VALUES = {
                LONG_LIVED,
                SHORT_LIVED,
                DEFAULT
        };

        public static int[] values() {
            return VALUES.clone();
        }

        protected TimeoutType() {
        }
    }

    public final LruCache<String, Entry>
            entries = new LruCache<>(512);

    public void put(String key, String value, int timeoutType) {
        // Only LONG_LIVED gets 30 minutes; SHORT_LIVED, DEFAULT and any other int get 30 seconds.
        long timeout = timeoutType == TimeoutType.LONG_LIVED ? LONG_TIMEOUT : SHORT_TIMEOUT;
        // A nanoTime deadline can only be compared with later nanoTime readings in the same
        // process, never with wall-clock time.
        long date = System.nanoTime() + timeout;
        entries.put(key, new Entry(timeoutType, value, date));
    }

    public final static class Entry {

        public final int kind;

        public final String value;

        public final long expiresAt;

        public Entry(int kind, String value, long expiresAt) {
            this.kind = kind;
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}

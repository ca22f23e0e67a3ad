package app.support;

import android.graphics.Bitmap;

import com.squareup.picasso.Cache;

/**
 * Counts a loader's cache hits and misses and the sizes of the bitmaps it decoded and transformed;
 * createSnapshot gives the figures as a StatsSnapshot.
 */
final class Stats {
    private final Cache cache;
    private long cacheHits;
    private long cacheMisses;
    private long totalOriginalBitmapSize;
    private long totalTransformedBitmapSize;
    private int originalBitmapCount;
    private int transformedBitmapCount;

    Stats(Cache cache) {
        this.cache = cache;
    }

    synchronized void cacheHit() {
        cacheHits++;
    }

    synchronized void cacheMiss() {
        cacheMisses++;
    }

    synchronized void bitmapDecoded(Bitmap bitmap) {
        originalBitmapCount++;
        totalOriginalBitmapSize += bitmap.getByteCount();
    }

    synchronized void bitmapTransformed(Bitmap bitmap) {
        transformedBitmapCount++;
        totalTransformedBitmapSize += bitmap.getByteCount();
    }

    synchronized StatsSnapshot createSnapshot() {
        return new StatsSnapshot(cache.maxSize(), cache.size(), cacheHits, cacheMisses,
                totalOriginalBitmapSize, totalTransformedBitmapSize,
                originalBitmapCount == 0 ? 0 : totalOriginalBitmapSize / originalBitmapCount,
                transformedBitmapCount == 0 ? 0 : totalTransformedBitmapSize / transformedBitmapCount,
                originalBitmapCount, transformedBitmapCount, System.currentTimeMillis());
    }
}

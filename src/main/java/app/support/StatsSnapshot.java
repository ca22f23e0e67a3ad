package app.support;

/** A snapshot of bitmap cache statistics. */
public final class StatsSnapshot {
  /** Maximum size of the cache. */
  public final int maxSize;
  /** Current size of the cache. */
  public final int size;
  /** Number of cache hits. */
  public final long cacheHits;
  /** Number of cache misses. */
  public final long cacheMisses;
  /** Total size of the original bitmaps. */
  public final long totalOriginalBitmapSize;
  /** Total size of the transformed bitmaps. */
  public final long totalTransformedBitmapSize;
  /** The average size of the bitmap prior to any transformations. */
  public final long averageOriginalBitmapSize;
  /** The average size of the bitmap after being transformed. */
  public final long averageTransformedBitmapSize;
  /** The number of original bitmaps. */
  public final int originalBitmapCount;
  /** The number of transformed bitmaps. */
  public final int transformedBitmapCount;
  /** Time when this snapshot was taken. */
  public final long timeStamp;
  
  /**
   * Takes every figure as given and checks nothing: the averages are not derived from the totals
   * and counts here, so the caller keeps them consistent. All fields are final, so a snapshot
   * never changes once built.
   */
  public StatsSnapshot(int maxSize, int size, long cacheHits, long cacheMisses, long totalOriginalBitmapSize,
                       long totalTransformedBitmapSize, long averageOriginalBitmapSize,
                       long averageTransformedBitmapSize, int originalBitmapCount, int transformedBitmapCount,
                       long timeStamp) {
    // Adjacent parameters share types, so swapped ints or longs still compile.
    this.maxSize = maxSize;
    this.size = size;
    this.cacheHits = cacheHits;
    this.cacheMisses = cacheMisses;
    this.totalOriginalBitmapSize = totalOriginalBitmapSize;
    this.totalTransformedBitmapSize = totalTransformedBitmapSize;
    this.averageOriginalBitmapSize = averageOriginalBitmapSize;
    this.averageTransformedBitmapSize = averageTransformedBitmapSize;
    this.originalBitmapCount = originalBitmapCount;
    this.transformedBitmapCount = transformedBitmapCount;
    this.timeStamp = timeStamp;
  }
  
  /**
   * Prints each field as name=value in declaration order; a new field appears in logs only if
   * added here.
   */
  @Override
  public final String toString() {
    return "StatsSnapshot{" +
        "maxSize=" + maxSize +
        ", size=" + size +
        ", cacheHits=" + cacheHits +
        ", cacheMisses=" + cacheMisses +
        ", totalOriginalBitmapSize=" + totalOriginalBitmapSize +
        ", totalTransformedBitmapSize=" + totalTransformedBitmapSize +
        ", averageOriginalBitmapSize=" + averageOriginalBitmapSize +
        ", averageTransformedBitmapSize=" + averageTransformedBitmapSize +
        ", originalBitmapCount=" + originalBitmapCount +
        ", transformedBitmapCount=" + transformedBitmapCount +
        ", timeStamp=" + timeStamp +
        '}';
  }
}

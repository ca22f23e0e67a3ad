/*
 * Runs one bitmap request through cache lookup, decode, resize, post-processing and cache store.
 * It reports each step to stats and the outcome to the target. Subclasses supply decode and the
 * source reported for fresh loads. calculateSampleSize helps decoders that first read the bounds
 * and then decode at a reduced size.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.IOException;

/**
 * Loads a request's bitmap for a Picasso host: from the memory cache, or decoded by the subclass,
 * scaled to the request's target size, passed through the post-processor (if any) and cached. The
 * statistics count each step; the target gets the bitmap with where it came from, or the failure.
 */
abstract class BitmapLoader {
    final Picasso host;
    final Cache cache;
    final Transformation postProcessor;
    final Stats stats;
    final Target callbacks;

    BitmapLoader(Picasso host, Cache cache, Transformation postProcessor, Stats stats, Target callbacks) {
        this.host = host;
        this.cache = cache;
        this.postProcessor = postProcessor;
        this.stats = stats;
        this.callbacks = callbacks;
    }

    abstract Bitmap decode(Request request) throws IOException;

    abstract Picasso.LoadedFrom getLoadSource();

    /** The request's bitmap, or null when it cannot be read. Runs on the calling thread. */
    final Bitmap load(Request request) {
        // The key includes the target size and the post-processor's key, so the same URI at
        // another size or with another processor is cached separately, for example uri plus
        // "\n100x100".
        String key = request.uri + "\n" + request.targetWidth + "x" + request.targetHeight
                + (postProcessor == null ? "" : "\n" + postProcessor.key());
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            stats.cacheHit();
            // A cache hit is reported as MEMORY and skips decoding and all transforms.
            callbacks.onBitmapLoaded(bitmap, Picasso.LoadedFrom.MEMORY);
            return bitmap;
        }
        stats.cacheMiss();
        try {
            bitmap = decode(request);
        } catch (IOException e) {
            // A read failure is logged and then treated like a null decode.
            Log.w("BitmapLoader", "Cannot load " + request.uri, e);
        }
        if (bitmap == null) {
            // The target gets null instead of the exception, and load returns null.
            callbacks.onBitmapFailed(null);
            return null;
        }
        stats.bitmapDecoded(bitmap);
        // A target width of 0 means no resize. Otherwise the bitmap is scaled unless both sides
        // already match exactly, and the aspect ratio is not kept.
        if (request.targetWidth != 0
                && (bitmap.getWidth() != request.targetWidth || bitmap.getHeight() != request.targetHeight)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, request.targetWidth, request.targetHeight, true);
            stats.bitmapTransformed(bitmap);
        }
        if (postProcessor != null) {
            bitmap = postProcessor.transform(bitmap);
            stats.bitmapTransformed(bitmap);
        }
        // The final transformed bitmap is what gets cached, so a later hit needs no further work.
        cache.set(key, bitmap);
        callbacks.onBitmapLoaded(bitmap, getLoadSource());
        return bitmap;
    }

    /**
     * Sets the options to decode at the largest power-of-two reduction that keeps the image at least
     * as large as requested, and to decode pixels again.
     */
    static void calculateSampleSize(int reqWidth, int reqHeight, int width, int height, BitmapFactory.Options options) {
        int sampleSize = 1;
        // Keeps doubling while the next halving would still meet both requested sizes and stay
        // above zero. For example, 4000x3000 requested at 1000x700: 2 gives 2000x1500, 4 gives
        // 1000x750, and 8 would give 500 wide, so the result is 4.
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight
                && width / (sampleSize * 2) > 0 && height / (sampleSize * 2) > 0) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // Clears the bounds-only flag so the next decode with these options returns pixels.
        options.inJustDecodeBounds = false;
    }
}

/*
 * Picasso Downloader that looks up an icon through AppInfo using the URI's string form and returns
 * it as a bitmap response. Drawables that are not bitmaps are drawn into a new bitmap first. The
 * cache setting given at construction is passed to every lookup, and the forceReload argument is
 * not read.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.pixplicity.dinolib.app.AppInfo;
import com.squareup.picasso.Downloader;

public final class PackageIconLoader implements Downloader {
    private final Context context;
    private final boolean useCache;

    public PackageIconLoader(Context context, boolean cache) {
        this.context = context;
        this.useCache = cache;
    }

    @Override
    public final Response load(Uri uri, boolean forceReload) {
        try {
            Drawable drawable = AppInfo.getIcon(this.context, uri.toString(), this.useCache);
            // Other icons (adaptive ones, from Android 8 on) are drawn into a bitmap; null yields
            // null rather than a Result.
            if (drawable != null && !(drawable instanceof BitmapDrawable)) {
                // The bitmap uses the drawable's intrinsic size. A drawable reporting -1 makes
                // createBitmap throw IllegalArgumentException, which the catch below wraps in a
                // RuntimeException.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.draw(new Canvas(bitmap));
                // Wrapping the result in a BitmapDrawable lets the next check handle converted and
                // native bitmaps the same way.
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
            if ((drawable instanceof BitmapDrawable)) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // false marks the bitmap as not loaded from a cache.
                return new Response(bitmap, false);
            }
            return null;
        } catch (Exception exception) {
            // Every failure is logged, then rethrown unchecked so Picasso sees the error.
            Log.e(this.getClass().getSimpleName(), "Failed loading package icon", exception);
            throw new RuntimeException(exception);
        }
    }
}

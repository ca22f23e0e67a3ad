package app.support;

import android.content.Context;
import android.graphics.Bitmap;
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
            // Icons that are not a BitmapDrawable, including null, yield null rather than a
            // Result.
            if ((drawable instanceof BitmapDrawable)) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                return new Response(bitmap, false);
            }
            return null;
        } catch (Exception exception) {
            String message = "Failed loading package icon";
            Log.e(this.getClass().getSimpleName(), message == null ? "" : message, exception);
            throw new RuntimeException(exception);
        }
    }
}

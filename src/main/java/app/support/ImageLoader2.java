/*
 * Declares a loader that turns a Uri into a Result carrying either a decoded Bitmap or a raw
 * InputStream, plus a cacheable flag. Failures are reported through IOException, with
 * LoadException as a final subtype.
 */
package app.support;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface ImageLoader2 {

    final class LoadException extends IOException {

        public LoadException(String detailMessage) {
            super(detailMessage);
        }
    }

    final class Result {
        final InputStream stream;
        final Bitmap bitmap;
        final boolean cacheable;

        /**
         * Each constructor rejects a null argument and nulls the other field, so exactly one of
         * stream and bitmap is set.
         */
        public Result(Bitmap bitmap, boolean cacheable) {
            if (bitmap == null) throw new IllegalArgumentException("Bitmap may not be null.");
            this.stream = null;
            this.bitmap = bitmap;
            this.cacheable = cacheable;
        }

        public Result(InputStream is, boolean cacheable) {
            if (is == null) throw new IllegalArgumentException("Stream may not be null.");
            this.stream = is;
            this.bitmap = null;
            this.cacheable = cacheable;
        }
    }

    Result load(Uri uri,
            boolean loadSvg) throws IOException;


}

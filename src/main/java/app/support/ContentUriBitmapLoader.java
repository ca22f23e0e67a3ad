/*
 * Picasso bitmap loader for images read through the ContentResolver, reporting each result as
 * loaded from disk. decode hands off to decodeContentUri, which applies the request's preferred
 * bitmap config. When a target width is set, it first decodes only the image bounds so
 * calculateSampleSize can work from the source and target sizes before the real decode.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ContentUriBitmapLoader extends BitmapLoader {
    final Context context;

    ContentUriBitmapLoader(final Context context, final Picasso host,
                            final Cache cache, final Transformation postProcessor,
                            final Stats stats, final Target callbacks) {
        super(host, cache, postProcessor, stats, callbacks);
        this.context = context;
    }

    @Override
    Bitmap decode(final Request request) throws IOException {
        return decodeContentUri(request);
    }

    @Override
    final Picasso.LoadedFrom getLoadSource() {
        return Picasso.LoadedFrom.DISK;
    }

    /**
     * openInputStream throws FileNotFoundException when the URI cannot be opened, and that
     * propagates out of decode.
     */
    private Bitmap decodeContentUri(final Request request) throws FileNotFoundException {
        final ContentResolver resolver = this.context.getContentResolver();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (request.config != null) {
            options.inPreferredConfig = request.config;
        }

        // A target width of 0 means no resize was asked for, so the bounds pass is skipped and the
        // image is decoded once.
        final boolean calculateSize = request.targetWidth != 0;
        if (calculateSize) {
            // If we're resizing, figure out the dimensions of source first.
            options.inJustDecodeBounds = true;

            // This stream serves only the bounds pass, since decoding consumes it; the real decode
            // below opens the URI a second time.
            InputStream stream = null;
            try {
                stream = resolver.openInputStream(request.uri);
                BitmapFactory.decodeStream(stream, null, options);
            } finally {
                IoUtils.closeQuietly(stream);
            }

            // Calculate the sample size.
            calculateSampleSize(request.targetWidth,
                    request.targetHeight,
                    options.outWidth,
                    options.outHeight,
                    options);
        }

        // Now we're ready to actually decode the stream.
        InputStream stream = resolver.openInputStream(request.uri);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }
}

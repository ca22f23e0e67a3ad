/*
 * Decodes an image off the main thread and shows it in an ImageView only if that view is still
 * waiting for the same load. The view holds an AsyncDrawable placeholder that points weakly at its
 * BitmapWorkerTask. getBitmapTask reads that link back, and onPostExecute uses it to drop results
 * for views that have since started another load.
 */
package app.support;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class AsyncImageLoader {
    public interface ImageTaskCallbacks {
        Drawable decode(Object data);

        boolean matchesData(Object data, Object other);
    }

    public static final class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder does not keep a finished task reachable; get may then return
         * null.
         */
        final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            this.taskReference = new WeakReference<>(bitmapWorkerTask);
        }
    }

    public static BitmapWorkerTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).taskReference.get();
            }
        }
        return null;
    }

    public static final class BitmapWorkerTask extends AsyncTask {
        private Object data = null;
        private final ImageTaskCallbacks callbacks;

        /**
         * Also weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public static Object getData(BitmapWorkerTask bitmapWorkerTask) {
            return bitmapWorkerTask.data;
        }

        public BitmapWorkerTask(ImageView imageView, ImageTaskCallbacks callbacks) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.callbacks = callbacks;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The first execute argument is the data to decode; it is kept so getData can report
            // what this task loaded.
            this.data = params[0];
            return this.callbacks.decode(this.data);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Drawable drawable = (Drawable) obj;
            if (isCancelled()) {
                drawable = null;
            }
            if (this.imageViewReference != null && drawable != null) {
                ImageView imageView = this.imageViewReference.get();
                BitmapWorkerTask bitmapWorkerTask = AsyncImageLoader.getBitmapTask(imageView);
                // A view reused for a newer load holds a different task, so this older result is
                // dropped rather than overwriting the newer one.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }
}

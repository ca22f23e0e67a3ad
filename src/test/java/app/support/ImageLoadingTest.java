/*
 * Checks that an image requested by content URI is decoded to the requested size, cached, and
 * served from memory on the next request, and that a missing file fails while the view keeps its
 * placeholder. The nested provider serves files from the app's cache folder; serveImage writes a
 * 40×20 red PNG there and registers the provider under the authority the request URIs use.
 * ContentUriBitmapLoader reports each load to a Target that records where the bitmap came from, or
 * null on failure, and records hits, misses and sizes in Stats over the shared LruCache. show runs
 * AsyncImageLoader's worker task on one request and returns what the view ends up showing.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.Target;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes Bitmap decode and scale real pixels, so the sizes and colours read
 * back are genuine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {

    /** Serves the files of the cache folder under content://app.support.test.images/NAME. */
    public static class ImageProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the last path segment is used, resolved in the cache folder and opened
            // read-only; a file that does not exist throws FileNotFoundException, which is the
            // path the missing-image test takes.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded successfully.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Loading needs only openFile, so the other operations just return empty answers.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * JUnit builds a new instance for each test, so the recorded loads, the cache and the stats
     * start empty every time.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Picasso.LoadedFrom> loads = new ArrayList<>();
    /**
     * A one-megabyte cache is far larger than these bitmaps, so nothing is evicted between the two
     * loads.
     */
    private final LruCache cache = new LruCache(1024 * 1024);
    private final Stats stats = new Stats(cache);
    private ContentUriBitmapLoader loader;

    @Before
    public void serveImage() throws Exception {
        // A 40×20 image filled with 0xFF0000, plain red; TYPE_INT_RGB has no alpha channel.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, 0xFF0000);
            }
        }
        ImageIO.write(image, "png", new File(context.getCacheDir(), "red.png"));
        Robolectric.setupContentProvider(ImageProvider.class, "app.support.test.images");
        loader = new ContentUriBitmapLoader(context, new Picasso.Builder(context).build(), cache, null, stats,
                new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        loads.add(from);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // A failure is recorded as null in the same list, so the test checks the
                        // order of successes and failures together.
                        loads.add(null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    /** Loads the request into the view as AsyncImageLoader's task does, and returns what the view shows. */
    private Drawable show(Request request) throws Exception {
        Resources resources = context.getResources();
        // Each call uses a new view, so on the second call the bitmap can only come from the
        // loader's cache.
        ImageView view = new ImageView(context);
        AsyncImageLoader.BitmapWorkerTask task = new AsyncImageLoader.BitmapWorkerTask(view,
                new AsyncImageLoader.ImageTaskCallbacks() {
                    @Override
                    public Drawable decode(Object data) {
                        Bitmap bitmap = loader.load((Request) data);
                        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
                    }

                    @Override
                    public boolean matchesData(Object data, Object other) {
                        return data.equals(other);
                    }
                });
        // The view gets an AsyncDrawable tied to this task, as AsyncImageLoader sets it up; if
        // decoding yields nothing, this placeholder is what stays.
        view.setImageDrawable(new AsyncImageLoader.AsyncDrawable(resources, null, task));
        // get() blocks until the background decode is done, and idling the looper then runs the
        // result delivery on the main thread.
        task.execute(request).get();
        shadowOf(Looper.getMainLooper()).idle();
        return view.getDrawable();
    }

    @Test
    public void imageLoadsFromContentUriReducedToTheRequestedSizeThenFromMemory() throws Exception {
        // A 40×20 source is requested at 15×5.
        Request request = new Request.Builder(Uri.parse("content://app.support.test.images/red.png")).resize(15, 5).build();
        Bitmap shown = ((BitmapDrawable) show(request)).getBitmap();
        assertEquals(15, shown.getWidth());
        assertEquals(5, shown.getHeight());
        // Pixel (2,2) is still pure red after the scaling.
        assertEquals(Color.RED, shown.getPixel(2, 2));

        // The second load returns the very same Bitmap object, which proves it came from the
        // memory cache.
        assertSame(shown, ((BitmapDrawable) show(request)).getBitmap());
        assertEquals(Arrays.asList(Picasso.LoadedFrom.DISK, Picasso.LoadedFrom.MEMORY), loads);
        StatsSnapshot snapshot = stats.createSnapshot();
        assertEquals(1, snapshot.cacheHits);
        assertEquals(1, snapshot.cacheMisses);
        // 800 = 20×10×4: the original bitmap counted was 20×10 at four bytes a pixel, half the
        // file's 40×20 in each direction, before the final scale to 15×5.
        assertEquals(20 * 10 * 4, snapshot.totalOriginalBitmapSize);
    }

    @Test
    public void missingImageFailsAndTheViewKeepsItsPlaceholder() throws Exception {
        Drawable shown = show(new Request.Builder(Uri.parse("content://app.support.test.images/none.png")).build());
        // The decode returned null, so the placeholder AsyncDrawable set in show is still what the
        // view displays.
        assertTrue(shown instanceof AsyncImageLoader.AsyncDrawable);
        assertEquals(Arrays.asList((Picasso.LoadedFrom) null), loads);
    }
}

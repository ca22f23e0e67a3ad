/*
 * Shows a ShowcaseItem over a plain activity and checks it by rendering the window into a bitmap
 * and reading pixels. target builds a white screen with a small green square, centreOf gives a
 * point provider that measures the square anew on every call, and screen draws the decor view. The
 * listener records callbacks in order so each test can compare the exact sequence. The main looper
 * is idled after show so the overlay is laid out and drawn before pixels are read.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing produce real pixel colours that the assertions can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcaseItemTest {

    /**
     * Callback names in arrival order, compared as a whole list.
     */
    private final List<String> heard = new ArrayList<>();
    private final Listener listener = new Listener() {
        @Override
        public void onProgress(ShowcaseItem item) {
            heard.add("progress");
        }

        @Override
        public void onFailure(ShowcaseItem item) {
            heard.add("failure");
        }

        @Override
        public void onFinish() {
            heard.add("finish");
        }
    };

    /** An activity with a white screen and a green square in the middle. */
    private static View target(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        View square = new View(activity);
        square.setBackgroundColor(Color.GREEN);
        // A centred 40 by 40 square, so its centre is the only target and the rest of the window
        // stays white until the overlay covers it.
        root.addView(square, new FrameLayout.LayoutParams(40, 40, Gravity.CENTER));
        activity.setContentView(root);
        return square;
    }

    private static PointProvider centreOf(final View view) {
        return new PointProvider() {
            @Override
            public Point getPoint() {
                // Location is read on every call rather than captured once, which lets the cling
                // test move the square and get its new centre.
                int[] xy = new int[2];
                view.getLocationInWindow(xy);
                return new Point(xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2);
            }
        };
    }

    private static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour, so the uncovered target's pixel compares exactly with
        // Color.GREEN.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void showcaseShadesTheWindowButTheTargetAndATapHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View square = target(activity);
        ShowcaseItem item = ShowcaseItem.show(activity, centreOf(square), "Main switch", "Turns protection on and off", 0f, listener);
        shadowOf(Looper.getMainLooper()).idle();

        Point point = centreOf(square).getPoint();
        assertEquals(point.x, item.x, 0f);
        Bitmap shown = screen(activity);
        // The target's centre must stay unshaded. A pixel two in from the bottom-left corner,
        // white before, must now have a red value under 64, which means it is dark shade.
        assertEquals(Color.GREEN, shown.getPixel(point.x, point.y));
        assertTrue(Color.red(shown.getPixel(2, shown.getHeight() - 2)) < 64);

        item.performClick();
        // Idling a full second lets any hide animation run out before checking that the item has
        // left the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(item.getParent());
        assertEquals(List.of("progress", "finish"), heard);
    }

    @Test
    public void clingFollowsATargetThatMovesDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View square = target(activity);
        ShowcaseItem.show(activity, centreOf(square), "Title", "Body", 0f, listener);
        shadowOf(Looper.getMainLooper()).idle();
        Point before = centreOf(square).getPoint();
        // 42 pixels above the centre lies 22 pixels beyond the square's top edge, a point on the
        // ring drawn round the target; its colour is kept for comparison.
        int ringBefore = screen(activity).getPixel(before.x, before.y - 42);

        square.setTranslationY(100);
        // After the square moves down 100 pixels and 100 ms pass, the same ring colour must appear
        // 100 pixels lower, and the old spot must be shaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap shown = screen(activity);
        assertEquals(ringBefore, shown.getPixel(before.x, before.y + 100 - 42));
        assertTrue(Color.red(shown.getPixel(before.x, before.y - 42)) < 64);
    }

    @Test
    public void targetWithoutAViewFailsAndShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        target(activity);
        // None of the activity's views has an id, so the lookup gives null and the provider wraps
        // no view. show must then report progress followed by failure and stay detached.
        ShowcaseItem item = ShowcaseItem.show(activity, centreOf(activity.findViewById(AppResources.Id.your_name)), "Title", "Body", 0f, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(item.getParent());
        assertEquals(List.of("progress", "failure"), heard);
    }

    @Test
    public void bodyWithoutTitleIsDrawn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View square = target(activity);
        // An empty title and a null listener must still draw the body.
        ShowcaseItem.show(activity, centreOf(square), "", "Only a body", 0f, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Light pixels away from the cling are the body's text.
        Bitmap shown = screen(activity);
        Point point = centreOf(square).getPoint();
        int light = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                // Pixels further than 80 from the target's centre lie outside the cling; on the
                // dark shade, a red value above 160 can only come from light text.
                if (Math.hypot(x - point.x, y - point.y) > 80 && Color.red(shown.getPixel(x, y)) > 160) {
                    light++;
                }
            }
        }
        assertTrue(light > 0);
    }
}

/*
 * Checks the tutorial overlays with native graphics, so views get real sizes and positions.
 * showcase draws frames and then looks for a ShowcaseItem among the decor view's direct children.
 * dismiss taps one away and returns the next, and centre asks ViewLocationProvider for the point
 * an overlay should aim at. The app must remember each showcase as seen, since a relaunch or a
 * later opening shows none.
 */
package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevik.activities.AppDetailActivity;
import com.pelvevik.activities.AppListActivity;
import com.pelvevik.activities.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.support.RoamingSettingsFragment;
import app.support.ShowcaseItem;
import app.support.ViewLocationProvider;

/**
 * J22 tutorial showcases, each shown once: on the main screen the main switch, then the drawer;
 * on the first detail screen the app switch (then the limits); on the first drawer opened by hand
 * the billing cycle.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcasesTest {

    @Test
    public void mainScreenShowcasesShowOnceInOrder() throws Exception {
        Activity list = Start.launch();
        ShowcaseItem mainSwitch = showcase(list);
        // The overlay's float position, truncated to whole pixels, must equal the switch's centre.
        assertEquals(centre(list, R.id.tb_main_switch), new Point((int) mainSwitch.x, (int) mainSwitch.y));

        ShowcaseItem drawer = dismiss(list, mainSwitch);
        // 24 dp in pixels: a density of 2 gives 48, so the drawer showcase sits at (48, 48).
        float inset = 24 * list.getResources().getDisplayMetrics().density;
        assertEquals(new Point((int) inset, (int) inset), new Point((int) drawer.x, (int) drawer.y));
        // Its end opens the drawer, without the billing cycle showcase.
        assertNull(dismiss(list, drawer));
        RoamingSettingsFragment settings = (RoamingSettingsFragment) ((AppListActivity) list).getDrawerFragment();
        assertTrue(settings.drawerLayout.isDrawerOpen(settings.drawerContainer));

        // A fresh launch shows no main-screen showcase, since both were marked seen.
        assertNull(showcase(Start.launch()));
    }

    @Test
    public void detailAndBillingCycleShowcasesShowOnce() throws Exception {
        Activity list = Start.launch();
        // Passes the main switch and drawer showcases first; the drawer that their end opens shows
        // no billing showcase.
        dismiss(list, dismiss(list, showcase(list)));
        RoamingSettingsFragment settings = (RoamingSettingsFragment) ((AppListActivity) list).getDrawerFragment();
        settings.drawerLayout.closeDrawers();
        idle(list);

        // Reopened from code, the drawer now shows the billing cycle showcase.
        settings.drawerLayout.openDrawer(settings.drawerContainer);
        ShowcaseItem billing = showcase(list);
        assertEquals(centre(list, R.id.sp_spinner_billing_start), new Point((int) billing.x, (int) billing.y));
        dismiss(list, billing);
        settings.drawerLayout.closeDrawers();
        idle(list);
        settings.drawerLayout.openDrawer(settings.drawerContainer);
        // A third opening after dismissing it shows nothing.
        assertNull(showcase(list));

        Activity detail = Robolectric.buildActivity(AppDetailActivity.class, new Intent()
                .putExtra("leader", "Media server").putExtra("packages", "nonpkg.mediaserver")).setup().get();
        Start.settle();
        ShowcaseItem appSwitch = showcase(detail);
        assertEquals(centre(detail, R.id.sw_give_access), new Point((int) appSwitch.x, (int) appSwitch.y));
        // Dismissing twice passes the app switch and the limits showcase that follows it.
        dismiss(detail, dismiss(detail, appSwitch));
        // A new detail screen with the same intent shows no showcase.
        assertNull(showcase(Robolectric.buildActivity(AppDetailActivity.class, detail.getIntent()).setup().get()));
    }

    private static Point centre(Activity activity, int id) {
        return new ViewLocationProvider(id, (BaseActivity) activity).getPoint();
    }

    /** Lets a second pass, with the frames that the drawer's slide and the fades draw. */
    private static void idle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The canvas matches the decor's size, so drawing covers the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            // Each frame advances the main looper by 50 ms, one second in all, so the slide, the
            // fades and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** Taps the showcase away, and gives the one that follows, if any. */
    private static ShowcaseItem dismiss(Activity activity, ShowcaseItem item) {
        item.performClick();
        idle(activity);
        return showcase(activity);
    }

    private static ShowcaseItem showcase(Activity activity) {
        idle(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only the decor view's direct children are searched; the first overlay found is returned,
        // or null if none.
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof ShowcaseItem) {
                return (ShowcaseItem) child;
            }
        }
        return null;
    }
}

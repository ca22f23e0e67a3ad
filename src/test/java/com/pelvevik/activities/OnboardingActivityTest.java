/*
 * Checks the four-page onboarding pager. Next and Back move one page at a time, and the last page
 * shows the fourth step's body with the Next button relabelled as finish. Pressing it finishes the
 * activity. It runs on a plain Application, so none of the app's own startup happens. shownTitle
 * reads the title from whichever pager child sits at the current page's offset.
 */
package com.pelvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.pelvevik.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnboardingActivityTest {

    @Test
    public void nextAndBackWalkTheFourPagesAndFinishCloses() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Button next = (Button) activity.findViewById(R.id.next_button);
        Button prev = (Button) activity.findViewById(R.id.prev_button);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.wizard_step_1_title), shownTitle(pager));

        next.performClick();
        // Drains the main looper so work queued by the click has run before the shown page is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wizard_step_2_title), shownTitle(pager));
        prev.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wizard_step_1_title), shownTitle(pager));

        // Three clicks from the first page reach the fourth, index 3.
        for (int i = 0; i < 3; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.wizard_step_4_body), ((TextView) pageView(pager).findViewById(R.id.text)).getText().toString());
        // On the last page the Next button carries the finish label.
        assertEquals(activity.getString(R.string.wizard_finish), next.getText().toString());
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    /** The view of the pager's current page. */
    private static android.view.View pageView(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View child = pager.getChildAt(i);
            // ViewPager lays page n out at left n × width, for example page 2 of a 320-pixel pager
            // at 640, so the child at the current item's offset is the page on screen.
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return child;
            }
        }
        // Fails the test when no child sits at that offset, such as before the pager has been laid
        // out.
        throw new AssertionError("no page shown");
    }

    private static String shownTitle(ViewPager pager) {
        return ((TextView) pageView(pager).findViewById(android.R.id.title)).getText().toString();
    }
}

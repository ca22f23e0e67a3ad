/*
 * Drives a three-page wizard through its UI and checks what each page stores in its bundle.
 * PagesActivity builds one single-choice page, one multi-choice list and one profile page. The
 * test taps list rows or fills text fields and reads the page's bundle through createPage. It also
 * checks that the next button is enabled only once the shown page is complete. Each next click is
 * followed by idling the main looper so the pager shows the following page's fragment.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.wizardpager.wizard.WizardActivity;
import com.example.android.wizardpager.wizard.ui.StepPagerStrip;
import com.pelvevik.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WizardPagesTest {

    /** A wizard of one page of each kind. */
    public static class PagesActivity extends WizardActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_onboarding);
            // The layout must provide the pager, strip and both buttons before setUpWizard can
            // wire them.
            setUpWizard((ViewPager) findViewById(R.id.pager), (StepPagerStrip) findViewById(R.id.strip),
                    (Button) findViewById(R.id.next_button), (Button) findViewById(R.id.prev_button));
        }

        @Override
        public WizardModel createWizardModel() {
            return new WizardModel(this) {
                @Override
                protected WizardPageList createPages() {
                    WizardPageList pages = new WizardPageList();
                    // Page titles double as the keys createPage is later called with.
                    pages.add(new ChoicePage(this, "Plan").addItems("Prepaid", "Contract"));
                    pages.add(new StringListItem(this, "Countries").addItems("Sweden", "Norway", "Spain"));
                    pages.add(new ProfileFieldItem(this, "You"));
                    return pages;
                }
            };
        }

        @Override
        public void onWizardFinished() {
            // On completion the wizard only finishes the activity.
            finish();
        }
    }

    private static <T extends Fragment> T shown(PagesActivity activity, Class<T> kind) {
        // Returns the first attached fragment of the given class, so another attached page of the
        // same kind would be picked first.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return kind.cast(fragment);
            }
        }
        throw new AssertionError(kind + " not shown");
    }

    private static void tap(ListView list, int position) {
        // Rows are found by child index, so the position must be on screen; the position is also
        // passed as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void choicesAndNameGoIntoTheirPagesBundles() {
        PagesActivity activity = Robolectric.buildActivity(PagesActivity.class).setup().get();
        Button next = (Button) activity.findViewById(R.id.next_button);
        // Nothing is chosen on the first page yet, so next starts disabled.
        assertFalse(next.isEnabled());

        tap((ListView) shown(activity, ChoiceFragment.class).getView().findViewById(android.R.id.list), 1);
        // A single choice is stored as a string under the "_" key; position 1 is the second item.
        assertEquals("Contract", activity.createPage("Plan").getBundle().getString("_"));
        assertTrue(next.isEnabled());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView countries = (ListView) shown(activity, CheckListFragment.class).getView().findViewById(android.R.id.list);
        tap(countries, 0);
        tap(countries, 2);
        // Checked items are stored as a list under the same key, here the items at rows 0 and 2.
        assertEquals(Arrays.asList("Sweden", "Spain"), activity.createPage("Countries").getBundle().getStringArrayList("_"));
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The profile page stays incomplete until both fields are filled.
        assertFalse(next.isEnabled());
        ((TextView) shown(activity, CustomerInfoFragment.class).getView().findViewById(AppResources.Id.your_name)).setText("Ann");
        ((TextView) shown(activity, CustomerInfoFragment.class).getView().findViewById(AppResources.Id.your_email)).setText("ann@example.com");
        // The typed values reach the bundle under name and email without any further click.
        Bundle you = activity.createPage("You").getBundle();
        assertEquals("Ann", you.getString("name"));
        assertEquals("ann@example.com", you.getString("email"));
        assertTrue(next.isEnabled());
    }
}

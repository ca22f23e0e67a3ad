package app.support;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.pelvevik.R;
import com.pelvevik.activities.BaseActivity;
import com.pelvevik.models.Showcase;

/**
 * Refreshes the fragment and rebuilds the options menu whenever the drawer settles open or closed.
 */
public final class DrawerToggleListener extends ActionBarDrawerToggle {

  final NavDrawerFragment fragment;

  public DrawerToggleListener(NavDrawerFragment fragment, Activity activity, DrawerLayout layout, int drawerImageRes,
      int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    super(activity, layout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    this.fragment = fragment;
  }

  /** Called when a drawer has settled in a completely closed state. */
  @Override
  public final void onDrawerClosed(View view) {
    super.onDrawerClosed(view);

    // These callbacks can arrive after the fragment is detached, when getActivity would be null.
    if (!fragment.isAdded()) {
      return;
    }

    fragment.refresh();
    fragment.getActivity().invalidateOptionsMenu();
  }

  /** Called when a drawer has settled in a completely open state. */
  @Override
  public final void onDrawerOpened(View view) {
    super.onDrawerOpened(view);

    if (!fragment.isAdded()) {
      return;
    }

    if (fragment.skipNextOpen) {
      // Skip the showcase for this opening only.
      fragment.skipNextOpen = false;
    } else {
      // The host activity must be a BaseActivity, or this cast throws ClassCastException.
      final BaseActivity activity = (BaseActivity) fragment.getActivity();

      if (BaseActivity.shouldShowShowcase(3)) {
        // Queue the billing cycle showcase.
        activity.showcaseQueue
            .add(new Showcase(R.string.showcase_billing_cycle_start_title,
                R.string.showcase_billing_cycle_start_body,
                new ViewLocationProvider(R.id.sp_spinner_billing_start, activity),
                0.7f));
        activity.showNextShowcase();
      }
    }

    // Rebuild the options menu for the open drawer.
    fragment.getActivity().invalidateOptionsMenu();
    fragment.refresh();
  }
}

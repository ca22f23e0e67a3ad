/*
 * Base fragment for a navigation drawer whose drawerLayout, drawerContainer and drawerToggle are
 * never assigned here, so they must be set before menu and configuration callbacks run. While
 * resumed it is registered on the event bus, and each bus event, resume, and drawer opening or
 * closing calls refresh. It inflates the drawer menu and resets the action bar only while the
 * drawer is open.
 */
package app.support;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.pelvevik.DinoApp;
import com.pelvevik.R;

public class NavDrawerFragment extends Fragment {

  protected ViewGroup contentContainer;
  public ViewGroup drawerContainer;
  public DrawerLayout drawerLayout;
  public ActionBarDrawerToggle drawerToggle;

  private boolean restored;
  /**
   * DrawerToggleListener reads and clears this flag to suppress the showcase on the next drawer
   * opening only.
   */
  public boolean skipNextOpen;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      restored = true;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Without this call the framework does not deliver onCreateOptionsMenu or
    // onOptionsItemSelected to this fragment.
    setHasOptionsMenu(true);
  }

  public void refresh() {
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Keeps the toggle's indicator in step with configuration changes; drawerToggle must already
    // be set, or this dereference fails.
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // A null drawerLayout counts as closed, so no drawer menu is inflated before the layout is
    // assigned.
    final boolean drawerOpen = drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    if (drawerOpen) {
      inflater.inflate(R.menu.main_drawer, menu);
      // Show the developer menu item only for developers.
      MenuItem developer = menu.findItem(R.id.action_test_developer);
      if (developer != null && DinoApp.isDebuggable()) {
        developer.setVisible(true);
      }

      setupActionBar();
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  protected void setupActionBar() {
    final ActionBar actionBar = getActivity().getActionBar();

    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setTitle(R.string.app_name);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Pass the event to ActionBarDrawerToggle, if it returns
    // true, then it has handled the app icon touch event.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public void onEvent(BusEvent event) {
    refresh();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes on each resume, then registers so that every later event refreshes again until
    // onPause unregisters.
    refresh();

    // Listen for events.
    EventBus2 bus = EventBus2.getDefault();
    bus.register(this,
        bus.eventMethodName,
        false,
        0);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so a paused fragment receives no bus events.
    EventBus2.getDefault().unregister(this);
  }
}

/*
 * Runnable that resyncs the fragment's drawer toggle indicator with the drawer's current state
 * each time it runs.
 */
package app.support;

public final class DrawerSyncRunnable implements Runnable {

  final NavDrawerFragment fragment;

  public DrawerSyncRunnable(NavDrawerFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    fragment.drawerToggle.syncState();
  }
}

/*
 * Redraws the fragment's list and nudges its scroll position; tasks and event handlers post it to
 * the UI thread.
 */
package app.support;

final class ScrollRefreshRunnable implements Runnable {

	final UsageFragment fragment;

	ScrollRefreshRunnable(UsageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		this.fragment.adapter.notifyDataSetChanged();
		int scroll = this.fragment.listView.getScrollY();
		this.fragment.listView.scrollTo(0, 0);
		this.fragment.listView.scrollTo(0, 200);
		// The view ends at the offset it started from.
		this.fragment.listView.scrollTo(0, scroll);
	}
}

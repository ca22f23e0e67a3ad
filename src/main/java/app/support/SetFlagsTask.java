/*
 * Sets every row's group to MODE_ALLOW at Firewall.Scope.APP through CursorTask's per-row
 * processRow, then refreshes the fragment's list once the whole pass is done.
 */
package app.support;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.pelvevik.DinoApp;

import support.Firewall;

/**
 * Updates each row's app rule with MODE_ALLOW. When finished it sets both allowed flags to true
 * and refreshes the list.
 */
public final class SetFlagsTask extends CursorTask {

	final UsageFragment fragment;

	public SetFlagsTask(UsageFragment fragment, FragmentActivity activity) {
		super(activity);
		this.fragment = fragment;
	}

	@Override
	public final void onPostExecute(Void result) {
		super.onPostExecute(result);

		((DinoApp) DinoApp.getInstance()).gmsAllowed = true;
		((DinoApp) DinoApp.getInstance()).androidAllowed = true;

		// Swapping the adapter's current cursor back in makes the rows rebind and show the new
		// rules.
		this.fragment.adapter.swapCursor(this.fragment.adapter
				.getCursor());
		this.fragment.getActivity().runOnUiThread(
				new ScrollRefreshRunnable(this.fragment));
	}

	@Override
	public final void processRow(Cursor cursor) {
		// readGroup reads the row the cursor is on, and a missing column throws before the rule
		// update.
		AppUsagePolicy policy = UsageFragment.readGroup(cursor);
		((DinoApp) DinoApp.getInstance()).updateAppRule(
				Firewall.Scope.APP, policy, DinoApp.ApplyMode.MODE_ALLOW,
				null);
	}
}

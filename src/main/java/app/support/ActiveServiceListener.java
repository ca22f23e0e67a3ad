/*
 * Turns each DataUsageService readiness callback into a fresh ActiveChangedTask run, which
 * refreshes the fragment's active section.
 */
package app.support;

import com.pixplicity.dinolib.app.DataUsageService;

final class ActiveServiceListener implements DataUsageService.UsageCallback {

	final UsageFragment fragment;

	ActiveServiceListener(UsageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onReady(DataUsageService service) {
		new ActiveChangedTask(this, service).execute();
	}

}

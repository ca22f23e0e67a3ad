package app.support;

import android.os.AsyncTask;
import android.view.View;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pelvevik.R;
import com.pelvevik.adapters.AppsListAdapter;

/**
 * Loads the service's recent packages in the background. It then stores them under the adapter's
 * "active" section and swaps the unwrapped cursor in again, so the rows are sorted anew.
 */
final class ActiveChangedTask extends AsyncTask<Void, Void, String[]> {

	final ActiveServiceListener listener;
	final DataUsageService service;

	ActiveChangedTask(ActiveServiceListener listener, DataUsageService service) {
		this.listener = listener;
		this.service = service;
	}

	@Override
	protected String[] doInBackground(Void... param) {
		// With no service the result is null, and onPostExecute then does nothing.
		return this.service != null ? this.service.getRecentPackages() : null;
	}

	@Override
	protected void onPostExecute(String[] packages) {
		if (this.service != null && this.listener.fragment.adapter != null) {
			// The list is hidden while its sections change and shown again after the swap.
			this.listener.fragment.listView.setVisibility(View.GONE);
			AppsListAdapter adapter = this.listener.fragment.adapter;
			if (adapter.dataUsageService != null) {
				adapter.sections.remove(R.string.active);
				// The key is the localized string taken from the service's resources.
				adapter.sections.put(adapter.dataUsageService.getString(R.string.active), packages);
				adapter.sectionWords = adapter.sections;
			}
			this.listener.fragment.adapter.swapCursor(this.listener.fragment.adapter
					.originalCursor);
			this.listener.fragment.listView.setVisibility(View.VISIBLE);
		}
	}

}

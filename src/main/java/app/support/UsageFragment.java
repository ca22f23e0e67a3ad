/*
 * Shows the app policy groups in a list backed by a CursorLoader on GroupRecord.CONTENT_URI and
 * passes taps to the hosting activity as selections. The adapter is built in onAttach so that
 * onCreateView can hand it to the list. Loader results replace its cursor, and bus events redraw
 * or re-sort it on the UI thread. The fragment listens on EventBus2 from view creation or resume
 * until pause, and the adapter listens from attach until detach. Resume, usage loads, interface
 * changes and active changes each register a fresh ActiveServiceListener, whose task rebuilds the
 * adapter's active section.
 */
package app.support;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pelvevik.R;
import com.pelvevik.adapters.AppsListAdapter;
import com.pelvevik.interfaces.IAppList;
import com.pelvevik.interfaces.MasterDetailSelectionListener;

public class UsageFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, IAppList {

	public static final String TAG = UsageFragment.class.getSimpleName();

	/**
	 * Package-visible so ActiveChangedTask, the flag tasks and ScrollRefreshRunnable can hide,
	 * redraw or scroll it.
	 */
	ListView listView;
	private ProgressBar progressBar;

	/**
	 * Null until onAttach. The tasks and runnables in this package reach it directly.
	 */
	AppsListAdapter adapter;

	/**
	 * Last cursor delivered by the loader. onLoadFinished compares against it to skip repeats, and
	 * onActiveChanged swaps it in again.
	 */
	private Cursor cursor = null;

	private final int lastPosition = -1;
	private MenuItem unblockedMenuItem;

	/**
	 * Mirrors the checkable menu item and is copied into adapter.filterActive each time it is
	 * toggled.
	 */
	private boolean showUnblocked = false;

	/**
	 * Assigned whenever no activity is attached, so listener is never null and a click after
	 * detach does nothing.
	 */
	private static MasterDetailSelectionListener EMPTY_LISTENER = new MasterDetailSelectionListener() {
		@Override
		public void onItemSelected(long id, int type) {
		}
	};

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	private MasterDetailSelectionListener listener = EMPTY_LISTENER;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_app_list, container,
				false);

		listView = (ListView) rootView.findViewById(R.id.lv_apps);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_apps);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				listener.onItemSelected(id, 1);
			}
		});

		// The adapter already exists here because onAttach runs before onCreateView.
		listView.setAdapter(adapter);
		// Shows the list at once. With a null adapter, showProgress would show the bar instead.
		showProgress(false);

		int loaderId = R.id.loader_apps;
		Bundle loaderArgs = null;
		// Starts or reconnects the group loader, with this fragment receiving onCreateLoader and
		// onLoadFinished.
		getLoaderManager().initLoader(loaderId, loaderArgs, this);

		EventBus2 bus = EventBus2.getDefault();
		bus.register(this, bus.defaultMethodName, false, 0);
		return rootView;
	}

	public void onEvent(Messages.UsageLoaded event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
			}
		});
		// Asks for a service callback so the active section is rebuilt once usage has loaded.
		DataUsageService.addActiveListener(new ActiveServiceListener(this));
	}

	public void onEvent(Messages.InterfaceType event) {
		DataUsageService.addActiveListener(new ActiveServiceListener(this));
	}

	public void onEvent(Messages.DataEvent event) {
		if (adapter.getCount() == 0) {
			showProgress(false);
		}
	}

	public void onEvent(Messages.RulesChangedEvent event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void onEvent(Messages.ErrorEvent event) {
		getActivity().runOnUiThread(new ScrollRefreshRunnable(this));
	}

	public void onEvent(Messages.UsageListsEvent event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Built without a cursor. Rows arrive later, when onLoadFinished swaps one in.
		adapter = new AppsListAdapter(getActivity(),
				R.layout.list_section, R.layout.list_app, null);
		EventBus2 bus = EventBus2.getDefault();
		bus.register(adapter, bus.defaultMethodName, false, 0);
		super.onAttach(activity);
		// A host that does not implement MasterDetailSelectionListener fails here with
		// IllegalStateException.
		if (!(activity instanceof MasterDetailSelectionListener)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		this.listener = (MasterDetailSelectionListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = EMPTY_LISTENER;
		// The adapter registered in onAttach leaves the bus with it; a new attach builds a new one.
		EventBus2.getDefault().unregister(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the fragment leaves the bus here. The adapter stays registered until onDetach.
		if (EventBus2.getDefault().isRegistered(this))
			EventBus2.getDefault().unregister(this);
	};

	@Override
	public void onResume() {
		super.onResume();

		// The isRegistered checks stop a second registration when onCreateView has already
		// registered this fragment before the first resume.
		if (!EventBus2.getDefault().isRegistered(this)) {
			EventBus2 bus = EventBus2.getDefault();
			bus.register(this, bus.defaultMethodName, false, 0);
		}

		if (adapter != null && !EventBus2.getDefault().isRegistered(adapter)) {
			EventBus2 bus = EventBus2.getDefault();
			bus.register(adapter, bus.defaultMethodName, false, 0);
		}

		if (adapter != null && adapter.getCursor() != null) {
			// Re-runs the current cursor's query so that changes made while paused show up.
			adapter.getCursor().requery();
		}

		getActivity().runOnUiThread(new ScrollRefreshRunnable(this));

		DataUsageService.addActiveListener(new ActiveServiceListener(this));
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		unblockedMenuItem = menu.findItem(R.id.action_show_unblocked);
		if (unblockedMenuItem != null) {
			if (showUnblocked) {
				unblockedMenuItem.setChecked(true);
			} else {
				unblockedMenuItem.setChecked(false);
			}
		}
	}

	@Override
	protected final int getMenuResource() {
		return R.menu.main_apps;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_show_unblocked:
			// Flips the filter, copies it to the adapter and swaps originalCursor back in, so the
			// rows are rebuilt under the new filter.
			showUnblocked = !showUnblocked;
			if (unblockedMenuItem != null) {
				if (showUnblocked) {
					unblockedMenuItem.setChecked(true);
				} else {
					unblockedMenuItem.setChecked(false);
				}
			}
			adapter.filterActive = showUnblocked;
			adapter.swapCursor(adapter.originalCursor);
			break;
		default:
			break;
		}
		// Every item, handled or not, is also passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	static AppUsagePolicy readGroup(Cursor cursor) {
		// Holds the cursor's lock across all column reads, which excludes other code synchronizing
		// on the same cursor.
		synchronized (cursor) {
			// Each column is looked up by name, and a missing column throws
			// IllegalArgumentException from getColumnIndexOrThrow.
			int columnIndex;

			// @formatter:off
			columnIndex = cursor.getColumnIndexOrThrow("groupName");
			String groupName = cursor.getString(columnIndex);

			columnIndex = cursor.getColumnIndexOrThrow("leaderPkgName");
			String leaderPkgName = cursor.getString(columnIndex);

			columnIndex = cursor.getColumnIndexOrThrow("install");
			int install = cursor.getInt(columnIndex);

			columnIndex = cursor.getColumnIndexOrThrow("leaderAppName");
			String leaderAppName = cursor.getString(columnIndex);

			columnIndex = cursor.getColumnIndexOrThrow("policy0");
			int policy0 = cursor.getInt(columnIndex);

			columnIndex = cursor.getColumnIndexOrThrow("hasAllow0");
			// Flag columns hold integers. Any nonzero value, such as 1 or 2, reads as true, and 0
			// reads as false.
			boolean hasAllow0 = cursor.getInt(columnIndex) != 0;

			columnIndex = cursor.getColumnIndexOrThrow("hasDeny0");
			boolean hasDeny0 = cursor.getInt(columnIndex) != 0;
			
			columnIndex = cursor.getColumnIndexOrThrow("policy1");
			int policy1 = cursor.getInt(columnIndex);

			columnIndex = cursor.getColumnIndexOrThrow("hasAllow1");
			boolean hasAllow1 = cursor.getInt(columnIndex) != 0;

			columnIndex = cursor.getColumnIndexOrThrow("hasDeny1");
			boolean hasDeny1 = cursor.getInt(columnIndex) != 0;

			columnIndex = cursor.getColumnIndexOrThrow("sqrIn");
			// The sqrIn text is parsed with PackageNames.fromCsv into the group's package list.
			PackageNames packages = PackageNames.fromCsv(cursor.getString(columnIndex));

			// @formatter:on
			return new AppUsagePolicy(groupName, leaderAppName, packages, leaderPkgName,
					install, hasAllow0, hasDeny0, policy0, hasAllow1, hasDeny1, policy1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri contentUri = GroupRecord.CONTENT_URI;
		// A null projection, selection and sort order load every column and row in the provider's
		// default order.
		return new CursorLoader(getActivity(), contentUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A repeat delivery of the same cursor is ignored. A different one is swapped in and the
		// progress bar hidden.
		if (this.cursor == null || !this.cursor.equals(cursor)) {
			this.cursor = cursor;
			if (adapter != null) {
				adapter.swapCursor(cursor);
			}
			showProgress(false);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader closes its cursor, so neither the adapter nor this fragment keeps it.
		this.cursor = null;
		if (adapter != null) {
			adapter.swapCursor(null);
		}
		showProgress(false);
	}

	@Override
	public final void onActiveChanged(final DataUsageService service) {
		// Binds the new service before re-swapping the stored cursor, so the rows are built
		// against it.
		adapter.setService(service);
		adapter.swapCursor(cursor);
		if (listView != null) {
			listView.setAdapter(adapter);
		}

		// Registers again, since each active change is answered with a new listener.
		DataUsageService.addActiveListener(new ActiveServiceListener(this));
	}

	@Override
	public AppInfoItem getApp(long id) {
		AppInfoItem item = new AppInfoItem();
		// The id is used as a list position. A row view is built for it with no parent, and the
		// policy is read from its ViewHolder tag.
		AppUsagePolicy appUsagePolicy = ((AppsListAdapter.ViewHolder) adapter.getView((int) id, null,
				null).getTag()).item;
		if (appUsagePolicy == null) {
			// A row without a policy ends in a NullPointerException that names the id.
			throw new NullPointerException(
					"Group " + id + " selected, but does not occur in "
							+ AppsListAdapter.class.getSimpleName());
		}
		item.appName = appUsagePolicy.appName;
		// Joins the package names with commas, so ["p1", "p2"] becomes "p1,p2".
		item.packageName = TextUtils.join(",", appUsagePolicy.packages.names);
		return item;
	}

	/**
	 * Shows the progress bar instead of the list; always does so while there
	 * is no adapter.
	 */
	private void showProgress(boolean showProgress) {
		// Also requires onCreateView to have run, because listView and progressBar are
		// dereferenced below.
		if (adapter == null)
			showProgress = true;

		// INVISIBLE keeps each view's layout space, so swapping between the bar and the list does
		// not shift the layout.
		listView.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);

		progressBar.setVisibility(showProgress ? View.VISIBLE
				: View.INVISIBLE);
	}

}

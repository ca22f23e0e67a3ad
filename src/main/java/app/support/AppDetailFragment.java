/*
 * Shows one app group with its icon and name, a switch that allows or blocks its network access,
 * monthly and period data-limit spinners, and a daily usage chart. onCreateView binds the views
 * and builds the spinner listeners. onActivityCreated then starts a loader whose first result
 * builds the AppUsagePolicy, sets the switch, fills both spinners and asks DataUsageService for a
 * UsageUpdateCallback. The package-level listener classes read and write this fragment's fields,
 * above all policy and the skipSwitchEvent, ignoreNextCheck and suppressSelection flags. Bus
 * events arrive only between onResume and onPause, and they refresh the usage figures, the upgrade
 * banner and the chart.
 */
package app.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.squareup.picasso.Picasso;

import support.Firewall;
import com.pelvevik.activities.BaseActivity;
import com.pelvevik.models.Showcase;
import com.pelvevik.views.DashedLineView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class AppDetailFragment extends BaseFragment {

	private static final String ARG_ITEM_ID = "item_id";
	/**
	 * Comma-separated package names of the group. Its first name is the leader for the icon before
	 * the group loads, and for the usage lookups in the spinner listeners and the chart.
	 */
	private static final String ARG_ITEM_PKGS = "pkgs";
	/**
	 * Package-visible because PolicyCheckListener reads the display name from the arguments to
	 * tell the android, gms and mediaserver groups apart.
	 */
	static final String ARG_ITEM_APP_NAME = "leaderAppName";

	private Picasso picasso;
	private Date endDate;
	/**
	 * Earlier of the two period starts, written by ChartLoadTask in the background and passed by
	 * ChartTouchListener to ChartMarkers.mark.
	 */
	Date startDate;
	private DataUsageService usageService;
	/**
	 * Cleared by GmsConfirmListener, so once the user accepts the gms warning it is not shown
	 * again for this fragment instance.
	 */
	boolean gmsWarningEnabled = true;
	/**
	 * Reset to false by each ChartLoadTask and set when the earlier start is today, in which case
	 * a leading zero point is added; ChartTouchListener hands it to ChartMarkers.
	 */
	boolean hasEarlierData = false;
	/**
	 * True until the first load has set the switch from the policy. While it is true,
	 * PolicyCheckListener clears it on the next change event and skips the pending count and
	 * notices for that event, but still applies the rule.
	 */
	boolean skipSwitchEvent = true;
	/**
	 * One-shot flag set by AllowSwitchCancelListener before it re-checks the switch;
	 * PolicyCheckListener clears it and does nothing else for that event.
	 */
	boolean ignoreNextCheck = false;
	private View rootView;

	private ImageView appIcon;
	private TextView appName;
	TextView monthlyAmount;
	TextView periodAmount;
	private TextView monthlyLabel;
	private TextView periodLabel;
	private TextView monthlyLimitLabel;
	private TextView periodLimitLabel;
	TextView monthlyLimitLoading;
	TextView periodLimitLoading;
	Switch accessSwitch;
	/**
	 * Null until the loader first delivers; UsageUpdateCallback and PolicyCheckListener return
	 * early while it is null.
	 */
	AppUsagePolicy policy;
	LimitSpinner monthlyLimit;
	LimitSpinner periodLimit;
	private ScrollView scrollView;
	private ViewGroup upgradeLayout;
	private Button upgradeButton;
	private View graphProgress;
	XYPlot plot;
	private View noPlotData;
	private DashedLineView dashedLineView;
	/**
	 * PolicyCheckListener ignores switch changes while this is null; onCreate sets it.
	 */
	Firewall firewall;

	/**
	 * Loads the policy of the app group shown by this fragment.
	 */
	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		// Only the first delivery sets up the name, switch and spinners; later deliveries just
		// replace policy and leave the widgets as they are.
		private boolean firstLoad = true;

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Appends the package CSV from the arguments to the group content URI as its last path
			// segment.
			Uri uri = Uri.withAppendedPath(GroupRecord.CONTENT_URI,
					getArguments().getString(ARG_ITEM_PKGS));
			return new CursorLoader(getActivity(), uri, null, null, null, null);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// A null cursor leaves policy as it was.
			if (cursor != null) {
				// Everything is read from the cursor extras, not from its rows; integer flags
				// count as true when nonzero.
				Bundle extras = cursor.getExtras();
				String groupName = extras.getString("groupName");
				String leaderPkgName = extras.getString("leaderPkgName");
				String pkgsCsv = extras.getString("sqrIn");
				int install = extras.getInt("install");

				boolean hasAllow0 = extras.getInt("hasAllow0") != 0;
				boolean hasDeny0 = extras.getInt("hasDeny0") != 0;
				int policy0 = extras.getInt("policy0");

				boolean hasAllow1 = extras.getInt("hasAllow1") != 0;
				boolean hasDeny1 = extras.getInt("hasDeny1") != 0;
				int policy1 = extras.getInt("policy1");

				String leaderAppName = extras.getString("leaderAppName");
				if (pkgsCsv != null) {
					PackageNames pkgs = PackageNames.fromCsv(pkgsCsv);
					policy = new AppUsagePolicy(groupName, leaderAppName, pkgs,
							leaderPkgName, install, hasAllow0, hasDeny0,
							policy0, hasAllow1, hasDeny1, policy1);
				} else {
					// No stored group; build a default policy from the
					// fragment arguments
					PackageNames pkgs = PackageNames.fromCsv(getArguments()
							.getString(ARG_ITEM_PKGS));
					// The argument name serves as both group and leader name, and the first
					// package is the leader (null for an empty list). install is 1 and every
					// allow, deny and policy value is cleared. With install 1, the first load
					// appends the uninstalled label to the name.
					policy = new AppUsagePolicy(getArguments().getString(
							ARG_ITEM_APP_NAME),
							getArguments().getString(ARG_ITEM_APP_NAME), pkgs,
							pkgs.names.length > 0 ? pkgs.names[0] : null, 1,
							false, false, 0, false, false, 0);
				}
			}
			if (firstLoad) {
				loadAppIcon(policy.leaderPkgName);

				// A group holding the android package is labelled as the system; otherwise install
				// 1 adds the uninstalled suffix to the leader's name.
				if (Arrays.asList(policy.pkgs.names).contains("android")) {
					appName.setText(R.string.android_system);
				} else if (policy.install == 1) {
					appName.setText(policy.leaderAppName + " "
							+ getString(R.string.filter_app_uninstalled));
				} else {
					appName.setText(policy.leaderAppName);
				}
				// Enabled only now, having been disabled in onCreateView until a policy exists.
				accessSwitch.setEnabled(true);
				// Checked for policy0 1, or policy0 0 with hasAllow0; policy0 0 without hasAllow0,
				// or policy0 2, leaves it unchecked. PolicyCheckListener is already attached, so a
				// change here reaches it while skipSwitchEvent is still true.
				accessSwitch
						.setChecked(policy.policy0 == 1
								|| (policy.policy0 == 0 && policy.hasAllow0));
				skipSwitchEvent = false;

				// Position 0 means no limit and position 1 is the custom entry; the listeners and
				// UsageUpdateCallback rely on this order.
				List<String> limitSteps = new ArrayList<String>();
				limitSteps.add(getActivity().getString(R.string.no_limit));
				limitSteps.add(getActivity().getString(R.string.custom));

				// Steps in kB, from 512 kB up to 4 GB
				for (long limit = 1024 / 2; limit <= 1024 * 1024 * 4; limit *= 2) {
					// The loop runs over kB values 512, 1024 and so on up to 4194304, giving 14
					// presets at positions 2 to 15. Values under 1024 show in kB, under 1024 *
					// 1024 in MB, else in GB: 512 gives 512 kB, 1024 gives 1 MB and 4194304 gives
					// 4 GB.
					limitSteps
							.add(limit < 1024 ? limit + " kB" : limit < 1024 * 1024 ? limit / 1024
									+ " MB"
									: limit / 1024 / 1024 + " GB");
				}

				ArrayAdapter<String> monthlyAdapter = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_dropdown_item_1line,
						limitSteps);
				// Each spinner gets its own list because ArrayAdapter edits the list it was given,
				// and both listeners replace the item at position 1 with a custom label.
				ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_dropdown_item_1line,
						new ArrayList<>(limitSteps));

				// Set before the adapters, so each listener drops the first selection event from
				// the initial item instead of storing a no-limit value.
				monthlyLimit.suppressSelection = true;
				monthlyLimit.spinner.setOnItemSelectedListener(monthlyLimit.listener);
				periodLimit.suppressSelection = true;
				periodLimit.spinner.setOnItemSelectedListener(periodLimit.listener);

				monthlyLimit.spinner.setAdapter(monthlyAdapter);
				periodLimit.spinner.setAdapter(periodAdapter);

				// Fills the spinners and usage amounts once the service is ready; it comes after
				// setAdapter because UsageUpdateCallback edits the adapters.
				DataUsageService.whenReady(new UsageUpdateCallback(AppDetailFragment.this));
				firstLoad = false;
			}
		}
	};

	/**
	 * Returns an instance of {@link AppDetailFragment}.
	 */
	public static AppDetailFragment newInstance(String pkgs, String name) {
		AppDetailFragment fragment = new AppDetailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ITEM_PKGS, pkgs);
		args.putString(ARG_ITEM_APP_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	public AppDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firewall = Firewall.getInstance(getActivity());

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			getArguments().getLong(ARG_ITEM_ID);
		}
	}

	@Override
	public void onResume() {
		// Registered here and unregistered in onPause, so the onEvent methods run only while the
		// fragment is resumed.
		EventBus2 eventBus = EventBus2.getDefault();
		eventBus.register(this, eventBus.defaultMethodName, false, 0);
		EventBus2.getDefault().post(new Messages.CloseEvent());

		// The plot is stripped down to its data: transparent backgrounds, no grid or origin lines,
		// no axis labels, legend, title or markup, and zero padding and margins so the graph fills
		// the view.
		XYPlot plot = this.plot;
		XYGraphWidget graph = plot.getGraphWidget();

		plot.setBorderStyle(Plot.BorderStyle.NONE, 0f, 0f);

		Paint fill = new Paint();
		fill.setColor(Color.TRANSPARENT);
		graph.setBackgroundPaint(fill);
		graph.setGridBackgroundPaint(fill);

		graph.setClippingEnabled(false);

		// setting grid lines to none
		graph.setDomainGridLinePaint(null);
		graph.setDomainOriginLinePaint(null);
		graph.setRangeGridLinePaint(null);
		graph.setRangeOriginLinePaint(null);

		plot.setTicksPerDomainLabel(1);

		Paint borderPaint = new Paint();
		borderPaint.setARGB(255, 0, 0, 0);
		borderPaint.setStyle(Paint.Style.STROKE);
		// DashPathEffect reads the array as alternating on and off lengths: a 5 unit dash, a 10
		// unit gap, a 15 unit dash and a 20 unit gap, repeated.
		borderPaint.setPathEffect(new DashPathEffect(new float[] { 5, 10, 15,
				20 }, 0));
		graph.setRangeLabelPaint(null);
		graph.setRangeOriginLabelPaint(null);
		plot.setTicksPerRangeLabel(1);
		plot.setBorderPaint(borderPaint);
		graph.setDomainLabelPaint(null);
		graph.setDomainOriginLabelPaint(null);
		graph.setDomainLabelOrientation(-45);
		plot.getLegendWidget().setVisible(false);
		plot.getTitleWidget().setVisible(false);
		plot.setMarkupEnabled(false);

		graph.setDomainLabelPaint(null);
		graph.setRangeLabelPaint(null);

		graph.setDomainOriginLabelPaint(null);
		graph.setRangeOriginLabelPaint(null);

		graph.setGridBackgroundPaint(null);

		graph.setGridPaddingLeft(0);
		graph.setGridPaddingRight(0);

		graph.setMarginLeft(0);

		graph.setBackgroundPaint(null);
		graph.position(-0.5f, XLayoutStyle.RELATIVE_TO_RIGHT, -0.5f,
				YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER);
		graph.setSize(new SizeMetrics(0f, SizeLayoutType.FILL, 5f,
				SizeLayoutType.FILL));
		graph.setRangeLabelWidth(0f);
		graph.setDomainLabelWidth(0f);
		graph.setPadding(0, 0f, 0f, 0f);
		graph.setMargins(0, 0f, 0f, 0f);

		graph.setGridPadding(0, 0f, 0f, 0f);

		plot.setPlotMargins(0f, 0f, 0f, 0f);
		plot.setPlotPadding(0f, 0f, 0f, 0f);

		plot.getLegendWidget().setPadding(0, 0, 0, 0);
		plot.getLegendWidget().setVisible(false);

		// Touches inside the grid place value markers through ChartTouchListener.
		plot.setOnTouchListener(new ChartTouchListener(this));

		super.onResume();
	}

	@Override
	public void onPause() {
		EventBus2.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started here, after onCreateView, because onLoadFinished writes to the views bound
		// there.
		getLoaderManager().initLoader(0, null, this.loaderCallbacks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_app_detail, container,
				false);
		rootView = view;
		appIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
		appName = (TextView) view.findViewById(R.id.tv_ap_name);
		accessSwitch = (Switch) view.findViewById(R.id.sw_give_access);

		scrollView = (ScrollView) view.findViewById(R.id.vg_scroll);

		upgradeLayout = (ViewGroup) view.findViewById(R.id.vg_upgrade);
		upgradeButton = (Button) view.findViewById(R.id.bt_demo_upgrade);

		monthlyLabel = (TextView) view.findViewById(R.id.tv_monthly);
		monthlyAmount = (TextView) view.findViewById(R.id.tv_monthly_amount);
		periodLabel = (TextView) view.findViewById(R.id.tv_period);
		periodAmount = (TextView) view.findViewById(R.id.tv_period_amount);
		monthlyLimitLabel = (TextView) view.findViewById(R.id.tv_limit_monthly);
		monthlyLimitLoading = (TextView) view
				.findViewById(R.id.tv_limit_monthly_loading);
		monthlyLimit = new LimitSpinner(
				(Spinner) view.findViewById(R.id.sp_limit_monthly));

		periodLimitLabel = (TextView) view.findViewById(R.id.tv_limit_period);
		periodLimitLoading = (TextView) view
				.findViewById(R.id.tv_limit_period_loading);
		periodLimit = new LimitSpinner(
				(Spinner) view.findViewById(R.id.sp_limit_period));

		// Shown until the loaded policy supplies the final name.
		String displayName = getArguments().getString(ARG_ITEM_APP_NAME);

		appName.setText(displayName);
		// The icon is looked up by the first package, as the group's leader until the group loads.
		String[] pkgs = PackageNames.fromCsv(getArguments().getString(ARG_ITEM_PKGS)).names;
		loadAppIcon(pkgs.length > 0 ? pkgs[0] : null);

		dashedLineView = (DashedLineView) view
				.findViewById(R.id.dlv_plot);
		graphProgress = view.findViewById(R.id.pb_graph);
		plot = (XYPlot) view.findViewById(R.id.mySimpleXYPlot);
		noPlotData = view.findViewById(R.id.tv_no_plot_data);

		// Kept disabled until the first load sets the switch from the policy.
		accessSwitch.setEnabled(false);

		// Showcases
		BaseActivity activity = (BaseActivity) getActivity();
		// Shown only while BaseActivity.consumeFirstRunFlag(2) returns true; the switch showcase
		// scrolls to the bottom and the monthly limit one back to the top.
		if (BaseActivity.consumeFirstRunFlag(2)) {

			Showcase showcase = new Showcase(R.string.showcase_app_toggle_title,
					R.string.showcase_app_toggle_body, new ViewLocationProvider(
					accessSwitch), new Listener() {
				@Override
				public void onProgress(ShowcaseItem showcase) {
					scrollView.smoothScrollTo(0, scrollView.getBottom());
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onFailure(ShowcaseItem showcase) {
				}
			});
			activity.showcaseQueue.add(showcase);
			activity.showNextShowcase();

			showcase = new Showcase(R.string.showcase_app_limit_title,
					R.string.showcase_app_limit_body, new ViewLocationProvider(
					monthlyLimit.spinner, monthlyLimitLoading), new Listener() {
						@Override
						public void onProgress(ShowcaseItem showcase) {
							scrollView.smoothScrollTo(0, 0);
						}

						@Override
						public void onFinish() {
						}

						@Override
						public void onFailure(ShowcaseItem showcase) {
						}
					});
			activity.showcaseQueue.add(showcase);
			activity.showNextShowcase();
		}

		// Set period text
		final String newPeriodLabel;
		// A positive travel start gives a label with its date in medium format; otherwise the
		// plain period label is used. Both period labels get the same text.
		long cutoffTime = DinoApp.getTravelStart();
		if (cutoffTime > 0) {
			newPeriodLabel = getString(R.string.period_1s, DateFormat
					.getMediumDateFormat(getActivity()).format(
							new Date(cutoffTime)));
		} else {
			newPeriodLabel = getString(R.string.period);
		}
		periodLabel.setText(newPeriodLabel);
		periodLimitLabel.setText(newPeriodLabel);

		// Set data limit dialog
		monthlyLimit.listener = new AdapterView.OnItemSelectedListener() {
			// Kept across picks, so cancelling the custom dialog goes back to the last pick.
			private int previousPosition;

			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Swallows exactly one event and clears the flag; setSpinnerSelection and the
				// first adapter load set it so that selections made by code are not written back.
				if (monthlyLimit.suppressSelection) {
					monthlyLimit.suppressSelection = false;
					return;
				}
				// The rest waits for the usage service; the callback drops the pick if the service
				// is missing or the spinner is no longer shown.
				DataUsageService.whenReady(new DataUsageService.UsageCallback() {
					@Override
					public void onReady(final DataUsageService service) {
						if (service == null || view == null || !view.isShown()) {
							return;
						}
						int newPosition = position;
						// Any pick but no limit is gated: without access the demo dialog opens,
						// and for the gms group the warning dialog opens while gmsWarningEnabled
						// is set. Either one blocks the pick.
						if (newPosition > 0) {
							boolean blocked = false;
							// showDemoDialog may move the spinner back to newPosition once a demo
							// starts.
							if (!DinoApp.hasAccess()) {
								showDemoDialog(monthlyLimit, newPosition);
								blocked = true;
							}

							if (!blocked) {
								final String gmsAppName = ((DinoApp) DinoApp
										.getApp()).gmsAppName;
								if (gmsWarningEnabled
										&& gmsAppName != null
										&& gmsAppName.equals(policy.groupName)) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(
											getActivity().getString(
													R.string.gms_dialog_title))
											.setMessage(
													getActivity()
															.getString(
																	R.string.gms_dialog_text))
											.setPositiveButton(
													getActivity()
															.getString(
																	R.string.ok),
													new GmsConfirmListener(AppDetailFragment.this, monthlyLimit, newPosition))
											.setNegativeButton(
													getActivity()
															.getString(
																	R.string.cancel),
													new EmptyCancelListener(AppDetailFragment.this)).create().show();
									blocked = true;
								}
							}

							// A blocked pick resets the spinner to no limit without re-entering
							// this listener, then carries on as position 0. The entry's limit is
							// therefore set to -1 until a dialog selects the pick again.
							if (blocked) {
								setSpinnerSelection(monthlyLimit, 0);
								newPosition = 0;
							}
						}
						// The entry is looked up by the first package in the argument CSV; with no
						// packages, null is passed.
						PackageNames names = PackageNames.fromCsv(getArguments()
								.getString(ARG_ITEM_PKGS));
						final DataUsageEntry entry = service
								.getAppUsage(names.names.length > 0 ? names.names[0]
										: null);
						// With no entry yet, nothing is stored and previousPosition stays
						// unchanged.
						if (entry != null) {
							long limit = 0;
							// -1 is stored for no limit; UsageUpdateCallback leaves the spinner
							// alone for that value.
							if (newPosition == 0) {
								limit = -1;
							} else if (newPosition == 1) { // custom
								// Custom opens an amount-and-unit dialog, and both buttons receive
								// the last applied position so they can return to it. Returning
								// here keeps position 1 out of previousPosition;
								// CustomLimitListener stores the value.
								final AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());

								LayoutInflater inflater = LayoutInflater
										.from(getActivity());
								View layout = inflater.inflate(
										R.layout.dialog_custom_limit,
										(ViewGroup) rootView, false);
								final Spinner unitSpinner = (Spinner) layout
										.findViewById(R.id.sp_unit);
								final EditText amountText = (EditText) layout
										.findViewById(R.id.et_value);

								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										getActivity(),
										android.R.layout.simple_dropdown_item_1line,
										new String[] { "kB", "MB" });
								// Unit index 0 is kB and 1 is MB, which CustomLimitListener relies
								// on.
								unitSpinner.setAdapter(adapter);

								builder.setView(layout);

								builder.setNegativeButton(R.string.cancel,
										new CancelLimitListener(AppDetailFragment.this, monthlyLimit,
												previousPosition));
								builder.setPositiveButton(R.string.ok,
										new CustomLimitListener(
												AppDetailFragment.this, amountText,
												monthlyLimit, previousPosition,
												unitSpinner, entry));
								builder.setTitle(R.string.enter_the_limit_value);
								builder.show();
								return;
							} else {
								// Limit in bytes: 512 kB at position 2, doubling per step
								limit = 2L << newPosition + 18 - 2;
							}
							// The shift above parses as 2L << (newPosition + 16). Position 2 gives
							// 2^19 bytes (512 kB), position 3 gives 1,048,576 bytes (1 MB) and
							// position 15 gives 2^32 bytes (4 GB).
							previousPosition = newPosition;
							if (newPosition != 1) {
								// A preset or no-limit pick replaces any custom amount shown at
								// position 1 with the plain custom label.
								String name = getString(R.string.custom);
								@SuppressWarnings("unchecked")
								ArrayAdapter<String> adapter = (ArrayAdapter<String>) monthlyLimit.spinner
										.getAdapter();
								adapter.remove(adapter.getItem(1));
								adapter.insert(name, 1);
							}
							// Stores the byte limit, or -1, as the monthly limit.
							entry.setMonthlyLimit(limit);
						}
					}

				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		// Works like the monthly listener but writes the travel limit, and shows the travel-period
		// explanation before applying a preset.
		periodLimit.listener = new AdapterView.OnItemSelectedListener() {
			// Kept across picks, so cancelling the custom dialog goes back to the last pick.
			private int previousPosition;

			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,
					final int position, long id) {
				if (periodLimit.suppressSelection) {
					periodLimit.suppressSelection = false;
					return;
				}

				DataUsageService.whenReady(new DataUsageService.UsageCallback() {
					@Override
					public void onReady(final DataUsageService service) {
						if (service == null || view == null || !view.isShown()) {
							return;
						}
						int newPosition = position;
						if (newPosition > 0) {
							boolean blocked = false;
							if (!DinoApp.hasAccess()) {
								showDemoDialog(periodLimit, newPosition);
								blocked = true;
							}

							if (!blocked) {
								final String gmsAppName = ((DinoApp) DinoApp
										.getApp()).gmsAppName;
								if (gmsWarningEnabled
										&& gmsAppName != null
										&& gmsAppName.equals(policy.groupName)) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(
											getActivity().getString(
													R.string.gms_dialog_title))
											.setMessage(
													getActivity()
															.getString(
																	R.string.gms_dialog_text))
											.setPositiveButton(
													getActivity()
															.getString(
																	R.string.ok),
													new GmsConfirmListener(AppDetailFragment.this, periodLimit, newPosition))
											.setNegativeButton(
													getActivity()
															.getString(
																	R.string.cancel),
													new EmptyCancelListener(AppDetailFragment.this)).create().show();
									blocked = true;
								}
							}

							if (blocked) {
								setSpinnerSelection(periodLimit, 0);
								newPosition = 0;
							}
						}
						PackageNames names = PackageNames.fromCsv(getArguments()
								.getString(ARG_ITEM_PKGS));
						final DataUsageEntry entry = service
								.getAppUsage(names.names.length > 0 ? names.names[0]
										: null);
						if (entry != null) {
							long limit = 0;
							if (newPosition == 0) {
								limit = -1;
							} else if (newPosition == 1) { // custom
								final AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());

								LayoutInflater inflater = LayoutInflater
										.from(getActivity());
								View layout = inflater.inflate(
										R.layout.dialog_custom_limit,
										(ViewGroup) rootView, false);
								final Spinner unitSpinner = (Spinner) layout
										.findViewById(R.id.sp_unit);
								final EditText amountText = (EditText) layout
										.findViewById(R.id.et_value);

								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										getActivity(),
										android.R.layout.simple_dropdown_item_1line,
										new String[] { "kB", "MB" });
								unitSpinner.setAdapter(adapter);

								builder.setView(layout);

								builder.setNegativeButton(R.string.cancel,
										new CancelLimitListener(AppDetailFragment.this, periodLimit,
												previousPosition));
								builder.setPositiveButton(R.string.ok,
										new CustomLimitListener(
												AppDetailFragment.this, amountText,
												periodLimit, previousPosition,
												unitSpinner, entry));
								builder.setTitle(R.string.enter_the_limit_value);
								builder.show();
								return;
							} else {
								// Custom values show this dialog from CustomLimitListener instead.
								showTravelPeriodDialog();
								// Limit in bytes: 512 kB at position 2, doubling per step
								limit = 2L << newPosition + 18 - 2;
							}
							previousPosition = newPosition;
							if (newPosition != 1) {
								String name = getString(R.string.custom);
								@SuppressWarnings("unchecked")
								ArrayAdapter<String> adapter = (ArrayAdapter<String>) periodLimit.spinner
										.getAdapter();
								adapter.remove(adapter.getItem(1));
								adapter.insert(name, 1);
							}
							// Stores the byte limit, or -1, as the travel limit.
							entry.setTravelLimit(limit);
						}
					}

				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		// The upgrade banner shows only without access; the BusEvent handler and a started demo
		// refresh it.
		int visibility = DinoApp.hasAccess() ? View.GONE : View.VISIBLE;
		upgradeLayout.setVisibility(visibility);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Allow specific app to my apps
		accessSwitch
				.setOnCheckedChangeListener(new PolicyCheckListener(AppDetailFragment.this));

		// The banner's button opens the demo dialog with no spinner to re-select.
		upgradeButton.setOnClickListener(new UpgradeClickListener(AppDetailFragment.this));

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onUsageServiceReady(DataUsageService usageService) {
		// ChartLoadTask reads usage from this field in the background.
		this.usageService = usageService;
		// First chart load, with firstTime true; StartEvent reloads it with false.
		if (plot != null) {
			AsyncTask<Void, Void, Pair<List<Long>, List<Long>>> task = new ChartLoadTask(
					true, dashedLineView, plot, graphProgress, noPlotData);
			task.execute();
		}
		DataUsageService.whenReady(new UsageUpdateCallback(
				AppDetailFragment.this));
	}

	private void loadAppIcon(String pkgName) {
		// Picasso is built once with PackageIconLoader as its downloader, which resolves the
		// package name passed to load. Later calls cancel any pending request into appIcon, so an
		// older icon cannot land after a newer one.
		if (picasso == null) {
			picasso = new Picasso.Builder(getActivity()).downloader(
					new PackageIconLoader(getActivity(), true)).build();
		} else {
			picasso.cancelRequest(appIcon);
		}
		picasso.load(pkgName).into(appIcon, null);
	}

	/**
	 * Explains the travel period once, unless the user asked not to be shown
	 * it again.
	 */
	void showTravelPeriodDialog() {
		// Shown only while a travel start is set and the travel_dialog_do_not_ask key is absent
		// from the preferences; the key's value is not read.
		if (DinoApp.getTravelStart() > 0) {
			FragmentActivity activity = getActivity();
			if (!DinoApp.getApp().getSharedPreferences("preferences",
					Context.MODE_PRIVATE).contains("travel_dialog_do_not_ask")) {
				final Dialog travelDialog = new Dialog(activity);
				travelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				travelDialog.setContentView(R.layout.dialog_travel_period_when_domestic);
				final CheckBox doNotAskAgain = (CheckBox) travelDialog
						.findViewById(R.id.cb_dont_ask);
				travelDialog.findViewById(R.id.bt_ok).setOnClickListener(
						new DontAskClickListener(travelDialog, doNotAskAgain));
				travelDialog.show();
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(final Messages.UsageLoaded event) {
		// Each handler posts to rootView so its work runs on the main thread, whatever thread
		// delivered the event.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				DataUsageService.whenReady(new UsageUpdateCallback(
						AppDetailFragment.this));

			}
		});
	}

	public void onEvent(final BusEvent event) {
		rootView.post(new Runnable() {
			@Override
			public void run() {
				int visibility = DinoApp.hasAccess() ? View.GONE
						: View.VISIBLE;
				upgradeLayout.setVisibility(visibility);
			}
		});
	}

	/**
	 * Posted by the switch listeners after a rule change; the usage figures are reloaded.
	 */
	public void onEvent(final Messages.Item event) {
		rootView.post(new Runnable() {
			@Override
			public void run() {
				DataUsageService.whenReady(new UsageUpdateCallback(
						AppDetailFragment.this));

			}
		});
	}

	/**
	 * Reloads the chart with firstTime false.
	 */
	public void onEvent(Messages.StartEvent event) {
		rootView.post(new Runnable() {

			@Override
			public void run() {
				if (plot != null) {
					AsyncTask<Void, Void, Pair<List<Long>, List<Long>>> task = new ChartLoadTask(
							false, dashedLineView, plot, graphProgress, noPlotData);
					task.execute();
				}

			}
		});
	}

	/**
	 * Builds the two cumulative daily series; monthlyStart and travelStart come from
	 * UsageChartTask.
	 */
	final class ChartLoadTask extends UsageChartTask {

		public ChartLoadTask(boolean firstTime,
                             DashedLineView dashedLineView, XYPlot plot, View graphProgress,
                             View noPlotData) {
			super(firstTime, dashedLineView, plot, graphProgress,
					noPlotData);
			// Cleared at construction, so the flag reflects only this run.
			hasEarlierData = false;
		}

		@Override
		protected Pair<List<Long>, List<Long>> doInBackground(Void... params) {
			// startDate is the earlier start and endDate the later one. Both are the fragment's
			// fields (the task's own are the period dates), so the touch listener can place
			// markers from startDate.
			final Date startDate;
			final Date endDate;
			if (monthlyStart.compareTo(travelStart) < 0) {
				startDate = monthlyStart;
				endDate = travelStart;
			} else {
				startDate = travelStart;
				endDate = monthlyStart;
			}
			AppDetailFragment.this.startDate = startDate;
			AppDetailFragment.this.endDate = endDate;

			List<Long> monthlyData = new LinkedList<Long>();
			List<Long> travelData = new LinkedList<Long>();

			// Days are walked from midnight of the earlier start, one per step, while the day's
			// start is before the current time, so today is included.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			boolean realtime = false;

			// The series that starts first is filled alone until the second one starts
			List<Long> tempPrimary;
			List<Long> tempSecondary;
			// The series whose start is earlier is primary. Before the later start, only the
			// primary series accumulates, while the other gets a 0 for each day.
			if (startDate.equals(monthlyStart)) {
				tempPrimary = monthlyData;
				tempSecondary = travelData;
			} else {
				tempPrimary = travelData;
				tempSecondary = monthlyData;
			}
			// A start on today gets an extra leading 0 on the primary series, flagged through
			// hasEarlierData.
			if (DataUsageService.isSameDay(startDate, new Date())) {
				tempPrimary.add(0L);
				hasEarlierData = true;
			}
			// Usage is read for the first package in the argument CSV alone.
			PackageNames pkgMap = PackageNames.fromCsv(getArguments()
					.getString(ARG_ITEM_PKGS));
			while (calendar.getTime().getTime() < System.currentTimeMillis()) {
				Date date = calendar.getTime();
				// From the day of the later start on, both series accumulate their own daily
				// usage.
				if (!realtime
						&& DataUsageService.isSameDay(date, endDate)) {
					realtime = true;
				}

				long monthlyPackets = usageService
						.getPacketUsage(
								pkgMap.names.length > 0 ? pkgMap.names[0]
										: null, date, false);
				long travelPackets = usageService
						.getPacketUsage(
								pkgMap.names.length > 0 ? pkgMap.names[0]
										: null, date, true);
				if (realtime) {
					// An empty list throws here, so its first value is stored as is; otherwise
					// each value is the previous one plus the day's usage. For example, daily
					// usage of 10, 20 and 5 gives 10, 30 and 35.
					try {
						monthlyData.add(monthlyData
								.get(monthlyData.size() - 1)
								+ monthlyPackets);
					} catch (IndexOutOfBoundsException e) {
						monthlyData.add(monthlyPackets);
					}
					try {
						travelData.add(travelData
								.get(travelData.size() - 1)
								+ travelPackets);
					} catch (IndexOutOfBoundsException e) {
						travelData.add(travelPackets);
					}
				} else {
					// Before the later start, the day's usage comes from whichever series starts
					// first. For example, with monthly from day 1, travel from day 3 and monthly
					// usage of 4 and 6, monthly holds 4, 10 and travel 0, 0 for days 1 and 2.
					long day = !startDate.equals(monthlyStart) ? travelPackets
							: monthlyPackets;
					try {
						tempPrimary.add(tempPrimary.get(tempPrimary.size() - 1) + day);
						tempSecondary.add(0L);
					} catch (IndexOutOfBoundsException e) {
						tempPrimary.add(day);
						tempSecondary.add(0L);
					}
				}
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			// Monthly series first, travel second.
			return new Pair<List<Long>, List<Long>>(monthlyData,
					travelData);
		}
	}

	/**
	 * Pairs a limit spinner with its selection listener and a one-shot flag that makes the
	 * listener skip the next event.
	 */
	final class LimitSpinner {
		final Spinner spinner;
		public boolean suppressSelection;
		AdapterView.OnItemSelectedListener listener;

		public LimitSpinner(Spinner spinner) {
			this.spinner = spinner;
		}
	}

	/**
	 * Sets the flag before selecting, so the listener returns early for this change instead of
	 * storing a limit.
	 */
	protected static void setSpinnerSelection(LimitSpinner spinner, int newPos) {
		spinner.suppressSelection = true;
		spinner.spinner.setSelection(newPos);
	}

	/**
	 * An exhausted demo goes straight to the upgrade dialog; otherwise a demo dialog shows the
	 * days used out of 10. The spinner argument may be null, as it is from the upgrade button.
	 */
	void showDemoDialog(final LimitSpinner monthlyLimit, final int newPosition) {
		DinoApp.getApp();
		FragmentActivity activity = getActivity();
		if (DinoApp.isDemoExhausted()) {
			DialogUtils.showUpgrade((BaseActivity) activity);
			return;
		}
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_demo);
		// With 3 days remaining, progress is 7 of 10 and the text reads with 3 and days; 1
		// remaining uses day.
		int progress = 10 - DinoApp.getDemoRemaining();
		ProgressBar progressBar = (ProgressBar) dialog
				.findViewById(R.id.pb_demo);
		progressBar.setMax(10);
		progressBar.setProgress(progress);
		TextView tvMessage = (TextView) dialog
				.findViewById(R.id.tv_demo_message);
		tvMessage.setText(String.format(getString(R.string.demo_message_1d2s),
				DinoApp.getDemoRemaining(),
				DinoApp.getDemoRemaining() > 1 ? "days" : "day"));
		dialog.show();
		dialog.findViewById(R.id.bt_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		// Unlock dismisses the dialog and tries to start the demo. On success the banner is
		// refreshed and the spinner, if any, moves back to the requested position; on failure this
		// dialog is built again.
		dialog.findViewById(R.id.bt_unlock).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (DinoApp.startDemo()) {
							int visibility = DinoApp.hasAccess() ? View.GONE
									: View.VISIBLE;
							upgradeLayout.setVisibility(visibility);
							if (monthlyLimit != null) {
								setSpinnerSelection(monthlyLimit, newPosition);
							}
						} else {
							showDemoDialog(monthlyLimit, newPosition);
						}
					}
				});

	}
}

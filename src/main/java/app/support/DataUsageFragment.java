/*
 * Shows per-app data usage for either the monthly billing period or the travel period, together
 * with a chart of cumulative daily usage. onCreateView loads both app lists from the usage store
 * and builds a spinner. The spinner's choice sets AppListAdapter's static billing period, and that
 * period decides which cached array the list shows and which array getApp indexes. Event-bus
 * messages, registered in onResume and dropped in onPause, and service callbacks feed new lists or
 * call reloadChart. reloadChart starts a ChartLoadTask once DataUsageService is ready. The task
 * writes startDate and includesToday, and the plot's touch handler later reads them to place
 * markers.
 */
package app.support;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.pelvevik.interfaces.IAppList;
import com.pelvevik.interfaces.MasterDetailSelectionListener;
import com.pelvevik.views.DashedLineView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class DataUsageFragment extends BaseFragment implements IAppList {
   /**
    * Placeholder listener that ignores selections, so clicks before onAttach do nothing; onAttach
    * replaces it with the activity.
    */
   private static MasterDetailSelectionListener emptyListener = new MasterDetailSelectionListener() {
      @Override
      public final void onItemSelected(long id, int position) {
      }
   };
   XYPlot plot;
   /**
    * Cached, sorted arrays behind the list, one per spinner choice; getApp indexes whichever one
    * the current billing period selects.
    */
   DataUsageEntry[] monthlyApps;
   DataUsageEntry[] periodApps;
   ListView appList;
   AppListAdapter appAdapter;
   ProgressBar progressBar;
   private ProgressBar graphProgress;
   private TextView noPlotDataText;
   TextView noAppsText;
   private Spinner periodSpinner;
   private ChartLoadTask loadTask;
   private View rootView;
   MasterDetailSelectionListener masterDetailListener;
   /**
    * True until the first spinner callback that reaches the reload step; that first callback only
    * clears it and does not reload the chart, since onResume already reloads it.
    */
   boolean initialSelection;
   /**
    * Day the chart starts from, set by ChartLoadTask and passed to ChartMarkers so a touched day
    * index can be placed against a date.
    */
   Date startDate;
   /**
    * Reset to false by each new ChartLoadTask and set true when the chart starts today; that run
    * prepends a zero point, and the flag goes to ChartMarkers with the touched index.
    */
   boolean includesToday;
   private DashedLineView dashedLine;

   public DataUsageFragment() {
      this.masterDetailListener = emptyListener;
      this.initialSelection = true;
      this.includesToday = false;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.fragment_data_usage, container, false);
      this.appList = (ListView)this.rootView.findViewById(R.id.lv_apps);
      this.progressBar = (ProgressBar)this.rootView.findViewById(R.id.pb_apps);
      this.noAppsText = (TextView)this.rootView.findViewById(R.id.tv_no_apps_transmited_data);
      this.plot = (XYPlot)this.rootView.findViewById(R.id.mySimpleXYPlot);
      this.graphProgress = (ProgressBar)this.rootView.findViewById(R.id.pb_graph);
      this.noPlotDataText = (TextView)this.rootView.findViewById(R.id.tv_no_plot_data);
      this.dashedLine = (DashedLineView)this.rootView.findViewById(R.id.dlv_plot);
      DataUsageStore dataStore = DinoApp.getInstance().dataUsageStore;
      // The monthly list is read from the period start with flag true and the travel list from the
      // period end with flag false, so both arrays exist before any spinner selection.
      ArrayList startApps = dataStore.getUsage(new Date(DataUsageService.getPeriodStart().getTime()), true);
      ArrayList endApps = dataStore.getUsage(new Date(DataUsageService.getPeriodEnd().getTime()), false);
      this.updateMonthlyApps(startApps);
      this.updatePeriodApps(endApps);
      this.periodSpinner = (Spinner)this.rootView.findViewById(R.id.sp_monthly_travel);
      ArrayAdapter adapter = new ArrayAdapter(this.getActivity(), android.R.layout.simple_dropdown_item_1line);
      adapter.add(this.getActivity().getString(R.string.monthly_usage));
      adapter.add(this.getActivity().getString(R.string.travel_usage));
      this.periodSpinner.setAdapter(adapter);
      // While a trip is on (a travel start is set), the second entry (travel) is preselected.
      if (DinoApp.getTravelStart() > 0L) {
         this.periodSpinner.setSelection(1);
      }
      // Choice 0 means monthly and any other position means travel. Both branches switch the
      // static billing period first, so getApp and the update methods follow the new choice even
      // when no adapter exists yet.
      this.periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if(pos == 0) {
               AppListAdapter.setBillingPeriod("monthly");
               if(DataUsageFragment.this.appAdapter != null) {
                  final DataUsageEntry[] apps = DataUsageFragment.this.monthlyApps;
                  DataUsageFragment.this.getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        // Rebuilds only when there is data to show and the list lacks an adapter
                        // or items or shows another array. Array equals compares identity, so
                        // passing the same cached array again leaves the list untouched.
                        if(apps != null && (DataUsageFragment.this.appList == null || DataUsageFragment.this.appList.getAdapter() == null || ((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items == null || !apps.equals(((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items))) {
                           DataUsageFragment.this.progressBar.setVisibility(View.GONE);
                           // The empty text shows only for a zero-length array.
                           DataUsageFragment.this.noAppsText.setVisibility(apps.length == 0?View.VISIBLE:View.GONE);
                           DataUsageFragment.this.appAdapter = new AppListAdapter(DataUsageFragment.this.getActivity(), R.layout.list_app, R.id.tv_app, apps);
                           DataUsageFragment.this.appList.setAdapter(DataUsageFragment.this.appAdapter);
                           DataUsageFragment.this.appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                              @Override
                              public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                 // The clicked row position is sent as the id, with 0 as the
                                 // position; getApp later uses that id as an index into the
                                 // current array.
                                 DataUsageFragment.this.masterDetailListener.onItemSelected(pos, 0);
                              }
                           });
                        }
                     }
                  });
                  // Later spinner changes cancel any running load and rebuild the chart for the
                  // new choice.
                  if(!DataUsageFragment.this.initialSelection) {
                     DataUsageFragment.this.reloadChart(true, true);
                  } else {
                     DataUsageFragment.this.initialSelection = false;
                  }
               }
            } else {
               AppListAdapter.setBillingPeriod("period");
               if(DataUsageFragment.this.appAdapter != null) {
                  final DataUsageEntry[] apps = DataUsageFragment.this.periodApps;
                  DataUsageFragment.this.getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public final void run() {
                        if(apps != null && (DataUsageFragment.this.appList == null || DataUsageFragment.this.appList.getAdapter() == null || ((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items == null || !apps.equals(((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items))) {
                           DataUsageFragment.this.progressBar.setVisibility(View.GONE);
                           DataUsageFragment.this.noAppsText.setVisibility(apps.length == 0?View.VISIBLE:View.GONE);
                           DataUsageFragment.this.appAdapter = new AppListAdapter(DataUsageFragment.this.getActivity(), R.layout.list_app, R.id.tv_app, apps);
                           DataUsageFragment.this.appList.setAdapter(DataUsageFragment.this.appAdapter);
                           DataUsageFragment.this.appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                              @Override
                              public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                 DataUsageFragment.this.masterDetailListener.onItemSelected(pos, 0);
                              }
                           });
                        }
                     }
                  });
                  if(!DataUsageFragment.this.initialSelection) {
                     DataUsageFragment.this.reloadChart(true, true);
                  } else {
                     DataUsageFragment.this.initialSelection = false;
                  }
               }
            }
         }

         @Override
         public final void onNothingSelected(AdapterView<?> parent) {
         }
      });
      // Styles the plot so only the series line stays visible. Null paints hide the grid lines,
      // origin lines and axis labels, and the legend, title, margins and padding are removed.
      XYGraphWidget graph = this.plot.getGraphWidget();
      this.plot.setBorderStyle(Plot.BorderStyle.NONE, 0.0F, 0.0F);
      Paint transparent = new Paint();
      transparent.setColor(Color.TRANSPARENT);
      graph.setBackgroundPaint(transparent);
      graph.setGridBackgroundPaint(transparent);
      graph.setClippingEnabled(false);
      graph.setDomainGridLinePaint(null);
      graph.setDomainOriginLinePaint(null);
      graph.setRangeGridLinePaint(null);
      graph.setRangeOriginLinePaint(null);
      this.plot.setTicksPerDomainLabel(1);
      Paint paint = new Paint();
      paint.setARGB(255, 0, 0, 0);
      paint.setStyle(Paint.Style.STROKE);
      // Intervals alternate on and off lengths: a 5 dash, a 10 gap, a 15 dash and a 20 gap,
      // repeated along the black stroke used for the border.
      paint.setPathEffect(new DashPathEffect(new float[]{5.0F, 10.0F, 15.0F, 20.0F}, 0.0F));
      graph.setRangeLabelPaint(null);
      graph.setRangeOriginLabelPaint(null);
      this.plot.setTicksPerRangeLabel(1);
      this.plot.setBorderPaint(paint);
      graph.setDomainLabelPaint(null);
      graph.setDomainOriginLabelPaint(null);
      graph.setDomainLabelOrientation(-45.0F);
      this.plot.getLegendWidget().setVisible(false);
      this.plot.getTitleWidget().setVisible(false);
      this.plot.setMarkupEnabled(false);
      graph.setGridBackgroundPaint(null);
      graph.setGridPaddingLeft(0.0F);
      graph.setGridPaddingRight(0.0F);
      graph.setMarginLeft(0.0F);
      graph.setBackgroundPaint(null);
      graph.position(-0.5F, XLayoutStyle.RELATIVE_TO_RIGHT, -0.5F, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER);
      graph.setSize(new SizeMetrics(0.0F, SizeLayoutType.FILL, 5.0F, SizeLayoutType.FILL));
      graph.setRangeLabelWidth(0.0F);
      graph.setDomainLabelWidth(0.0F);
      graph.setPadding(0.0F, 0.0F, 0.0F, 0.0F);
      graph.setMargins(0.0F, 0.0F, 0.0F, 0.0F);
      graph.setGridPadding(0.0F, 0.0F, 0.0F, 0.0F);
      this.plot.setPlotMargins(0.0F, 0.0F, 0.0F, 0.0F);
      this.plot.setPlotPadding(0.0F, 0.0F, 0.0F, 0.0F);
      // Touches inside the grid mark the chosen day, and touches elsewhere are ignored. The
      // handler always returns true, so the plot consumes every touch event.
      this.plot.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public final boolean onTouch(View view, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            XYGraphWidget graph = DataUsageFragment.this.plot.getGraphWidget();
            if(graph.getGridRect().contains(x, y)) {
               ArrayList markers = new ArrayList();
               // The pixel x is mapped back to a domain value and rounded to the nearest day
               // index; for example, 3.6 becomes day 4.
               long xVal = Math.round(graph.getXVal(x).doubleValue());
               Iterator iterator = DataUsageFragment.this.plot.getSeriesSet().iterator();

               // Collect the value of every series at the touched day
               while(iterator.hasNext()) {
                  XYSeries match = (XYSeries)iterator.next();
                  Long value = ChartMarkers.findValue(xVal, match);
                  if(value != null) {
                     markers.add(value);
                  }
               }


               // With two or more series, markers show the first two values. With one a single
               // marker is shown, and with none the markers stay as they are.
               if(markers.size() > 1) {
                  ChartMarkers.showMarkers(DataUsageFragment.this.plot, DataUsageFragment.this.startDate, xVal, DataUsageFragment.this.includesToday, ((Long)markers.get(0)).longValue(), ((Long)markers.get(1)).longValue());
               } else if(!markers.isEmpty()) {
                  ChartMarkers.showMarkers(DataUsageFragment.this.plot, DataUsageFragment.this.startDate, xVal, DataUsageFragment.this.includesToday, ((Long)markers.get(0)).longValue());
               }


               // Redraws the plot so the marker change appears.
               DataUsageFragment.this.plot.invalidate();

            }

            return true;
         }
      });
      return this.rootView;
   }

   @Override
   public final void onResume() {
      super.onResume();
      EventBus2 bus = EventBus2.getInstance();
      // Subscribes the onEvent methods below; the registration stays in place only while the
      // fragment is resumed.
      bus.register(this, bus.defaultMethodName, false, 0);
      EventBus2.getInstance().post(new Messages.CloseEvent());
      // Interactive only on the first load, when the plot has no series yet. The call passes no
      // cancel flag, so a load already under way is kept.
      this.reloadChart(this.plot.getSeriesSet().isEmpty(), false);
   }

   @Override
   public final void onPause() {
      super.onPause();
      EventBus2.getInstance().unregister(this);
   }

   @Override
   public final void onAttach(Activity activity) {
      super.onAttach(activity);
      // The hosting activity must receive item selections; any other host fails fast here.
      if(!(activity instanceof MasterDetailSelectionListener)) {
         throw new IllegalStateException("Activity must implement fragment\'s callbacks.");
      } else {
         this.masterDetailListener = (MasterDetailSelectionListener)activity;
      }
   }

   @Override
   public final void onDataUsageChanged(DataUsageService service) {
      // Usage changes restart the chart, discarding any load in progress.
      this.reloadChart(false, true);
   }

   @Override
   protected final int getMenuResId() {
      return R.menu.main_usage;
   }

   public final void onEvent(Messages.StartEvent event) {
      this.reloadChart(false, true);
   }

   public final void onEvent(Messages.UsageListsEvent event) {
      // Index 0 updates both lists, 1 updates only the monthly list from items, and 2 updates only
      // the period list from extras; any other index is ignored.
      switch (event.index) {
         case 0:
            List monthly = event.items;
            List period = event.extras;

            this.updateMonthlyApps(monthly);
            this.updatePeriodApps(period);
            break;
         case 1:
            this.updateMonthlyApps(event.items);
            break;
         case 2:
            this.updatePeriodApps(event.extras);
            break;
      }
   }

   public final void onEvent(Messages.TimeoutEvent event) {
      // Redraws the rows of the adapter now shown without replacing its data.
      this.appAdapter.notifyDataSetChanged();
   }

   public final void onEvent(Messages.StopEvent event) {
      this.reloadChart(false, true);
   }

   /**
    * Sorts the new list and caches it, then refreshes the on-screen list only if the monthly view
    * is selected. A null list keeps the previous array.
    */
   private void updateMonthlyApps(List<DataUsageEntry> appList) {
      DataUsageEntry.sortEntries(appList, false);
      if (appList != null) {
         this.monthlyApps = appList.toArray(new DataUsageEntry[0]);
      }

      if (AppListAdapter.getBillingPeriod().equals("monthly")) {
         // The array is captured in a local before posting, so later updates to the field do not
         // change what this runnable shows.
         final DataUsageEntry[] apps = this.monthlyApps;
         this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
               if (apps != null && (DataUsageFragment.this.appList == null || DataUsageFragment.this.appList.getAdapter() == null || ((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items == null || !apps.equals(((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items))) {
                  DataUsageFragment.this.progressBar.setVisibility(View.GONE);
                  DataUsageFragment.this.noAppsText.setVisibility(apps.length == 0 ? View.VISIBLE : View.GONE);
                  DataUsageFragment.this.appAdapter = new AppListAdapter(DataUsageFragment.this.getActivity(), R.layout.list_app, R.id.tv_app, apps);
                  DataUsageFragment.this.appList.setAdapter(DataUsageFragment.this.appAdapter);
                  DataUsageFragment.this.appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                     @Override
                     public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        DataUsageFragment.this.masterDetailListener.onItemSelected(i, 0);
                     }
                  });
               }

            }
         });
      }

   }

   private void updatePeriodApps(List<DataUsageEntry> appList) {
      // Sorted with the opposite flag to the monthly list.
      DataUsageEntry.sortEntries(appList, true);
      // A billing period that has not started yet has no usage to show
      if (DataUsageService.getPeriodEnd().getTime() > System.currentTimeMillis()) {
         // Because the list is replaced by an empty one, the array becomes zero-length and the
         // view shows the no-apps text.
         appList = new ArrayList();
      }

      if (appList != null) {
         this.periodApps = appList.toArray(new DataUsageEntry[0]);
      }

      if (AppListAdapter.getBillingPeriod().equals("period")) {
         final DataUsageEntry[] apps = this.periodApps;
         this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
               if (apps != null && (DataUsageFragment.this.appList == null || DataUsageFragment.this.appList.getAdapter() == null || ((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items == null || !apps.equals(((AppListAdapter)DataUsageFragment.this.appList.getAdapter()).items))) {
                  DataUsageFragment.this.progressBar.setVisibility(View.GONE);
                  DataUsageFragment.this.noAppsText.setVisibility(apps.length == 0 ? View.VISIBLE : View.GONE);
                  DataUsageFragment.this.appAdapter = new AppListAdapter(DataUsageFragment.this.getActivity(), R.layout.list_app, R.id.tv_app, apps);
                  DataUsageFragment.this.appList.setAdapter(DataUsageFragment.this.appAdapter);
                  DataUsageFragment.this.appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                     @Override
                     public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        DataUsageFragment.this.masterDetailListener.onItemSelected(i, 0);
                     }
                  });
               }

            }
         });
      }

   }

   @Override
   public final IAppList.AppInfoItem getApp(long id) {
      // Picks the array for the current billing period. An id at or past its length returns null,
      // and a null entry at a valid index throws.
      DataUsageEntry[] apps = AppListAdapter.getBillingPeriod().equals("monthly") ? this.monthlyApps : this.periodApps;
      if ((long)apps.length <= id) {
         return null;
      } else {
         DataUsageEntry usage;
         if ((usage = ((AppListAdapter.getBillingPeriod().equals("monthly") ? this.monthlyApps : this.periodApps))[(int)id]) == null) {
            throw new NullPointerException("App " + id + " selected, but does not occur in " + DataUsageEntry.class.getSimpleName());
         } else {
            IAppList.AppInfoItem item = new IAppList.AppInfoItem();
            item.appName = usage.appName;
            item.packageName = usage.packageName;
            return item;
         }
      }
   }

   /**
    * The synchronized lock covers only the call that schedules work; the task decision runs later,
    * in the whenReady callback.
    */
   public final synchronized void reloadChart(final boolean interactive, final boolean cancelRunning) {
      DataUsageService.whenReady(new DataUsageService.UsageCallback() {
         @Override
         public final void onReady(DataUsageService service) {
            // If a task exists and cancelRunning is set, it is cancelled and replaced. Without
            // cancelRunning, a task that was not cancelled, finished or not, keeps a new load from
            // starting, and only a cancelled one is replaced.
            if(DataUsageFragment.this.loadTask != null) {
               if(cancelRunning) {
                  DataUsageFragment.this.loadTask.cancel(true);
               } else if(!DataUsageFragment.this.loadTask.isCancelled()) {
                  return;
               }
            }

            // No task is started before onCreateView has found the plot.
            if(DataUsageFragment.this.plot != null) {
               DataUsageFragment.this.loadTask = new ChartLoadTask(service, interactive, DataUsageFragment.this.dashedLine, DataUsageFragment.this.plot, DataUsageFragment.this.graphProgress, DataUsageFragment.this.noPlotDataText);
               DataUsageFragment.this.loadTask.execute(new Void[0]);
            }

         }
      });
   }

   /**
    * Background job that builds one series of cumulative daily usage from the chart's start day up
    * to now. It returns the series as the first element of the pair, with null as the second, for
    * UsageChartTask to draw.
    */
   final class ChartLoadTask extends UsageChartTask {
      private final DataUsageService service;

      public ChartLoadTask(DataUsageService service, boolean interactive, DashedLineView line, XYPlot plot, ProgressBar bar, TextView noPlotText) {
         super(interactive, line, plot, bar, noPlotText);
         this.service = service;
         DataUsageFragment.this.includesToday = false;
      }

      @Override
      protected final Pair<List<Long>, List<Long>> doInBackground(Void... params) {
         boolean isMonthly;
         if (DataUsageFragment.this.periodSpinner == null) {
            return null;
         }
         // The spinner position chooses the start: the task's startDate for monthly, its endDate
         // for travel.
         isMonthly = DataUsageFragment.this.periodSpinner.getSelectedItemPosition() == 0;
         if (isMonthly) {
            DataUsageFragment.this.startDate = startDate;
         } else {
            DataUsageFragment.this.startDate = endDate;
         }

         LinkedList list = new LinkedList<>();
         // When the chart starts today, a leading zero point is added so the line has a starting
         // point before today's total.
         if (DataUsageService.isSameDay(DataUsageFragment.this.startDate, new Date())) {
            list.add(0L);
            DataUsageFragment.this.includesToday = true;
         }

         Calendar cal = Calendar.getInstance();
         cal.setTime(DataUsageFragment.this.startDate);
         // Counting starts at local midnight of the start day, so each step lands on a day
         // boundary.
         cal.set(Calendar.HOUR_OF_DAY, 0);
         cal.set(Calendar.MINUTE, 0);
         cal.set(Calendar.SECOND, 0);
         cal.set(Calendar.MILLISECOND, 0);
         Date addedDate = cal.getTime();
         ((DashedLineView)DataUsageFragment.this.rootView.findViewById(R.id.dlv_plot)).setStartDate(DataUsageFragment.this.startDate);

         // Accumulate the usage day by day up to now
         long usage = 0L;
         // Each pass adds one day's total to a running sum, and a day counts while its midnight
         // lies before now. For example, starting three midnights ago with daily totals 10, 20 and
         // 5 gives 10, 30, 35; if the start is today, the list becomes 0 and then today's total.
         while (cal.getTime().getTime() < System.currentTimeMillis()) {
            if (this.isCancelled()) {
               return null;
            }

            Date currDate = cal.getTime();
            // The flag passed to the service is true for the travel view and false for the monthly
            // view.
            usage += this.service.getTotalUsage(currDate, !isMonthly);
            list.add(usage);
            cal.add(Calendar.DAY_OF_YEAR, 1);
         }


         // A series that fails validation triggers a fresh interactive reload that cancels this
         // task, and nothing is drawn from this run.
         if (!validateSeries(list, addedDate, DataUsageFragment.this.startDate.equals(startDate), this.service, DataUsageFragment.this.includesToday)) {
            DataUsageFragment.this.reloadChart(true, true);
            return null;
         }
         return new Pair<>(list, null);
      }
   }
}

/*
 * Background task that draws two usage series, monthly and travel, on an Androidplot XY chart; the
 * last element of each series is taken as its total. onPreExecute can show a loading view while
 * the subclass's doInBackground produces the pair. onPostExecute then builds the series and value
 * markers, fixes the range and chooses between chart and empty view. validateSeries compares a
 * series against running daily totals from DataUsageService.
 */
package app.support;

import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.YValueMarker;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.pelvevik.views.DashedLineView;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The result pair holds the monthly list first and the travel list second.
 */
public abstract class UsageChartTask extends AsyncTask<Void, Void, Pair<List<Long>, List<Long>>> {
    private final DashedLineView divider;
    private final View emptyView;
    private final XYPlot plot;
    private final View loadingView;
    /**
     * When false, onPreExecute leaves every view as it is; onPostExecute still hides the loading
     * view.
     */
    private final boolean loading;
    /**
     * startDate and endDate can be reassigned after construction, and only their order is read
     * when the series are added.
     */
    public Date startDate;
    public Date endDate;
    /**
     * These keep the period start and end read at construction, even if startDate or endDate are
     * changed later.
     */
    public final Date monthlyStart;
    public final Date travelStart;

    public UsageChartTask(boolean loading,
                          DashedLineView divider,
                          XYPlot plot,
                          View loadingView,
                          View emptyView) {
        this.loading = loading;
        this.divider = divider;
        this.plot = plot;
        this.loadingView = loadingView;
        this.emptyView = emptyView;
        this.startDate = DataUsageService.getPeriodStart();
        this.endDate = DataUsageService.getPeriodEnd();
        this.monthlyStart = startDate;
        this.travelStart = endDate;
    }

    @Override
    protected void onPreExecute() {
        // In loading mode only the loading view stays visible.
        if (loading) {
            divider.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            plot.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostExecute(Pair<List<Long>, List<Long>> result) {
        Pair pair = (Pair) result;
        // A null result changes no view, so a loading view shown earlier stays visible.
        if (pair != null) {
            LineAndPointFormatter monthlyFormatter;
            LineAndPointFormatter travelFormatter;
            monthlyFormatter = new LineAndPointFormatter();
            monthlyFormatter.setPointLabelFormatter(new PointLabelFormatter());
            monthlyFormatter.configure(DinoApp.getInstance(), R.xml.line_point_formatter_with_plf0);
            travelFormatter = new LineAndPointFormatter();
            travelFormatter.setPointLabelFormatter(new PointLabelFormatter());
            travelFormatter.configure(DinoApp.getInstance(), R.xml.line_point_formatter_with_plf1);

            // Both totals start at 0, so a missing series contributes 0 to the markers and the
            // range.
            float travelTotal = 0;
            SimpleXYSeries monthlySeries = null;
            SimpleXYSeries travelSeries = null;
            float monthlyTotal = 0.0f;
            if(pair.first != null && !((List)pair.first).isEmpty()){
                // The last element is the total; for [0, 120, 300] monthlyTotal is 300.
                monthlyTotal = (float) ((Long)((List)pair.first).get(-1 + ((List)pair.first).size()) );
                monthlySeries = new SimpleXYSeries((List)pair.first, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Monthly");
            }
            // The travel series is drawn only while a positive travel start is set; otherwise
            // travelTotal stays 0.
            if(pair.second != null && !((List)pair.second).isEmpty() && DinoApp.getTravelStart() > 0L){
                travelTotal = (float) ((Long)((List)pair.second).get(-1 + ((List)pair.second).size()) );
                travelSeries = new SimpleXYSeries((List)pair.second, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Travel");
            }
            plot.clear();
            plot.removeMarkers();
            // The two branches differ only in the order the series are added: monthly first when
            // startDate is before endDate, otherwise travel first.
            boolean monthlyFirst = startDate.compareTo(endDate) < 0;
            if (monthlyFirst) {
                if (monthlySeries != null) {
                    plot.addSeries(monthlySeries, monthlyFormatter);
                }
                if (travelSeries != null) {
                    plot.addSeries(travelSeries, travelFormatter);
                }

            } else {
                if (travelSeries != null) {
                    plot.addSeries(travelSeries, travelFormatter);
                }
                if (monthlySeries != null) {
                    plot.addSeries(monthlySeries, monthlyFormatter);
                }
            }
            // The monthly marker is added even without a monthly series, and then sits at 0.
            YValueMarker yValueMarker1 = new YValueMarker(Float.valueOf(monthlyTotal), ByteFormatter.formatBytes((long) monthlyTotal));
            yValueMarker1.setLinePaint(ChartPaints.markerLinePaint());
            yValueMarker1.setTextPaint(ChartPaints.markerTextPaint());
            plot.addMarker(yValueMarker1);
            float max = Math.max(monthlyTotal,travelTotal);
            if (travelSeries != null) {
                // A travel total equal to the monthly one would duplicate the monthly marker, so
                // it is skipped.
                if (monthlyTotal != travelTotal) {
                    YValueMarker yValueMarker2 = new YValueMarker(Float.valueOf(travelTotal), ByteFormatter.formatBytes((long) travelTotal));
                    yValueMarker2.setLinePaint(ChartPaints.markerLinePaint());
                    yValueMarker2.setTextPaint(ChartPaints.markerTextPaint());
                    // Shift the label aside when both markers would overlap
                    if (Math.abs((travelTotal * 1.2d) - (monthlyTotal * 1.2d)) < max * 0.1d) {
                        yValueMarker2.setTextPosition(new XPositionMetric(0.3f, XLayoutStyle.RELATIVE_TO_LEFT));
                    }
                    plot.addMarker(yValueMarker2);
                }
            }
            // The top of the range is 20% above the larger total, so 1000 gives 1200. With both
            // totals at 0 the range is 0 to 0.
            plot.setRangeBoundaries(0, Double.valueOf(max * 1.2d), BoundaryMode.FIXED);
            plot.invalidate();
            // The chart is shown only if some value in either list is non-zero. The travel list
            // counts here even when no travel series was drawn because no travel start is set.
            // Empty or all-zero lists show the empty view.
            boolean hasUsage = false;
            if (pair.first != null) {
                Iterator iterator = ((List)pair.first).iterator();
                while (iterator.hasNext()) {
                    long value = (long) ((Long) iterator.next());
                    if (value != 0) {
                        hasUsage = true;
                        break;
                    }
                }
            }
            if (!hasUsage && pair.second != null) {
                Iterator iterator = ((List)pair.second).iterator();
                while (iterator.hasNext()) {
                    if (((Long) iterator.next()).longValue() != 0) {
                        hasUsage = true;
                        break;
                    }
                }
            }
            if (!hasUsage) {
                divider.setVisibility(View.GONE);
                plot.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

            } else {
                divider.setVisibility(View.VISIBLE);
                plot.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // The loading view is hidden once a result arrives, whether the chart or the empty
            // view is shown.
            loadingView.setVisibility(View.GONE);
        }
    }

    // Checks that the series holds the running daily total up to now
    public final boolean validateSeries(LinkedList series, Date firstDate, boolean monthly, DataUsageService dataUsageService, boolean leadingZero) {
        boolean ret = true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDate);
        // total grows one day at a time, so it matches a series of running sums.
        long total = 0L;
        int i = -1;
        if (leadingZero) {
            i = 0;
        }
        // Days are checked from firstDate up to the current time. A firstDate in the future checks
        // nothing and returns true.
        while (calendar.getTime().getTime() < System.currentTimeMillis()) {
            Date date = calendar.getTime();
            total += dataUsageService.getTotalUsage(date, !monthly);
            // With leadingZero false the first day checks element 0; with leadingZero true element 0
            // is skipped and the first day checks element 1. A list shorter than the day count
            // throws IndexOutOfBoundsException.
            if (!series.get(i + 1).equals(Long.valueOf(total))) {
                // Long.equals compares values, so a series element of another boxed type, such as
                // Integer, never matches and ends the check with false.
                ret = false;
                break;
            }
            // Each step advances one day, keeping firstDate's time of day.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            i++;
        }
        return ret;
    }
}

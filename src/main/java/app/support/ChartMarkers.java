/*
 * Finds a series' value at a day index and puts one labelled x marker on an androidplot chart.
 * mark turns the index into a date from the start date, builds the label with ByteFormatter and
 * takes its paints from ChartPaints. It removes earlier x markers first, so only one marker shows
 * at a time.
 */
package app.support;

import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.util.Calendar;
import java.util.Date;

/**
 * Marks a touched day on a usage chart: one line at that x with the day's date and values.
 */
public final class ChartMarkers {

    /**
     * The series' y value at the given x, or null if the series has no point there.
     */
    public static Long valueAt(long x, XYSeries series) {
        // A linear scan that returns the first point whose x equals the value exactly and whose y
        // is set. Points with a null x or y are skipped.
        for (int i = 0; i < series.size(); i++) {
            if (series.getX(i) != null && series.getX(i).longValue() == x && series.getY(i) != null) {
                return series.getY(i).longValue();
            }
        }
        return null;
    }

    public static Long findValue(long x, XYSeries series) {
        return valueAt(x, series);
    }

    /**
     * Replaces the x marker with one at x. Index 0 is the start date, or the day before it when
     * the series begin with a leading zero point.
     */
    public static void mark(XYPlot plot, Date start, long x, boolean leadingZero, long... values) {
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        // With a leading zero point, index 1 is the start day. For x = 3 with leadingZero, the
        // label date is the start plus 2 days; without it, the start plus 3.
        day.add(Calendar.DAY_OF_MONTH, (int) (leadingZero ? x - 1 : x));
        StringBuilder label = new StringBuilder(ByteFormatter.formatDate(day.getTime()));
        for (int i = 0; i < values.length; i++) {
            // The first value follows a colon and later ones a slash, giving "date: 1 kB / 2 MB".
            label.append(i == 0 ? ": " : " / ").append(ByteFormatter.formatBytes(values[i]));
        }
        XValueMarker marker = new XValueMarker(x, label.toString());
        marker.setLinePaint(ChartPaints.markerLinePaint());
        marker.setTextPaint(ChartPaints.markerTextPaint());
        // Removing the old markers before adding leaves exactly one x marker on the plot.
        plot.removeXMarkers();
        plot.addMarker(marker);
    }

    public static void showMarkers(XYPlot plot, Date start, long x, boolean leadingZero, long... values) {
        mark(plot, start, x, leadingZero, values);
    }
}

/*
 * Turns a touch on the usage chart into value markers at the touched day, for each series that has
 * a value there.
 */
package app.support;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.List;

final class ChartTouchListener implements View.OnTouchListener {
    final AppDetailFragment fragment;

    ChartTouchListener(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Mark markers
        XYGraphWidget graph = fragment.plot.getGraphWidget();
        RectF rect = graph.getGridRect();
        // Touches before the grid is laid out, or outside it, are consumed without change.
        if (rect == null) {
            return true;
        }
        if (!rect.contains(x, y))
            return true;
        List<Long> values = new ArrayList<>();
        // The touch's pixel x is converted to a domain value and rounded to the nearest whole
        // index.
        long xValue = Math.round(graph.getXVal(x).doubleValue());
        for (XYSeries series : fragment.plot.getSeriesSet()) {
            Long value = ChartMarkers.valueAt(xValue, series);
            if (value != null) {
                values.add(value);
            }
        }
        // Two values mark both series, one only the first; none leaves the markers as they are.
        if (values.size() > 1) {
            ChartMarkers.mark(fragment.plot, fragment.startDate, xValue, fragment.hasEarlierData, values.get(0), values.get(1));
        } else if (!values.isEmpty()) {
            ChartMarkers.mark(fragment.plot, fragment.startDate, xValue, fragment.hasEarlierData, values.get(0));
        }
        fragment.plot.invalidate();
        // Returning true consumes every touch, so the plot receives the whole gesture.
        return true;
    }
}

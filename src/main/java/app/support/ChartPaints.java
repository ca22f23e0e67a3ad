/*
 * Builds new anti-aliased paints on every call: gray with stroke width 2 for the marker line, and
 * dark gray at text size 24 for its label.
 */
package app.support;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paints of the markers drawn on the usage charts.
 */
public final class ChartPaints {

    public static Paint markerLinePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2f);
        return paint;
    }

    public static Paint markerTextPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(24f);
        return paint;
    }
}

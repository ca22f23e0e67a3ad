/*
 * Draws a separator whose shape depends on the view's proportions. When the view is at least as
 * tall as it is wide, it draws one thick solid horizontal stroke along the top edge. Otherwise it
 * draws a thin dashed vertical line down the centre, framed by solid strokes at the top and bottom
 * edges. Once setStartDate has been called, the formatted date is drawn rotated at 70% of the
 * height, and the dashed line is split around it. setStartDate posts the redraw to the main
 * looper, so it can be called from any thread.
 */
package com.pelvevik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvevik.R;

import java.util.Date;

import app.support.ByteFormatter;

public class DashedLineView extends View
{
    private final Paint verticalPaint = new Paint();
    private final Paint horizontalPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Path dashPath = new Path();
    private final TextPaint labelPaint = new TextPaint(textPaint);
    /**
     * The dash pattern is 3 px on and 6 px off, in raw pixels that are not scaled by density.
     */
    private final PathEffect dashEffect = new DashPathEffect(new float[]{3, 6, 3, 6}, 0);
    private String startDateText;

    public DashedLineView(Context context)
    {
        super(context);
        initPaints(context);
    }

    public DashedLineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    public DashedLineView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public void setStartDate(Date date)
    {
        startDateText = ByteFormatter.formatDate(date);
        // The redraw goes through the main looper because invalidate must run on the UI thread.
        // The text field itself is written on the caller's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                invalidate();
            }
        });
    }

    private void initPaints(Context context)
    {
        // The stroke widths are multiplied by density, so 2 and 4 act as dp values.
        float density = context.getResources().getDisplayMetrics().density;

        verticalPaint.setStyle(Paint.Style.STROKE);
        verticalPaint.setStrokeWidth(2 * density);
        verticalPaint.setAntiAlias(true);
        verticalPaint.setColor(context.getResources().getColor(R.color.graph_dashed_vertical));
        verticalPaint.setPathEffect(dashEffect);

        horizontalPaint.setStyle(Paint.Style.STROKE);
        horizontalPaint.setStrokeWidth(4 * density);
        horizontalPaint.setAntiAlias(true);
        horizontalPaint.setColor(context.getResources().getColor(R.color.graph_dashed_horizontal));

        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(R.color.graph_dashed_horizontal));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // The text size follows the canvas width: a 30 px wide view gives 20 px text, so the
        // rotated label fits across the narrow column.
        textPaint.setTextSize(canvas.getWidth() / 1.5f);


        dashPath.reset();

        // At y=0, half of the horizontal stroke falls outside the view and is clipped.
        if (height <= width)
        {
            dashPath.moveTo(0, 0);
            dashPath.lineTo(width, 0);
            canvas.drawPath(dashPath, horizontalPaint);
        }
        else
        {
            // With no date set, one dashed segment runs the full height.
            if (startDateText == null)
            {
                dashPath.moveTo(canvas.getWidth() / 2, 0);
                dashPath.lineTo(canvas.getWidth() / 2, height);
            }
            else
            {
                // After the -90 degree rotation the text runs upward from the anchor, so its
                // measured width becomes vertical extent. The upper segment stops measureText + 4
                // px above the anchor. For example, height 200 and text 40 px wide give an anchor
                // at y=140 (integer division), and the segment ends at 96.
                float measureText = textPaint.measureText(startDateText);
                dashPath.moveTo(canvas.getWidth() / 2, 0);
                dashPath.lineTo(canvas.getWidth() / 2, height * 7 / 10 - measureText - 4);
                canvas.save();
                // Rotating about the anchor turns the baseline vertical. Adding textSize/3 to y
                // shifts the baseline to the right on screen, so the glyphs sit roughly across the
                // centre line.
                canvas.rotate(-90, canvas.getWidth() / 2, height * 7 / 10);
                canvas.drawText(startDateText, canvas.getWidth() / 2, height * 7 / 10 + textPaint.getTextSize() / 3, textPaint);
                canvas.restore();
                // The lower segment resumes 4 px below the anchor and runs to the bottom, leaving
                // a small gap under the label.
                dashPath.moveTo(canvas.getWidth() / 2, height * 7 / 10 + 4);
                dashPath.lineTo(canvas.getWidth() / 2, height);
            }

            canvas.drawPath(dashPath, verticalPaint);

            // The top and bottom strokes are centred on the edges, so half of each stroke is
            // clipped.
            canvas.drawLine(0, 0, canvas.getWidth(), 0, horizontalPaint);
            canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), horizontalPaint);
        }
    }
}

/*
 * Caps the width offered to a LinearLayout during measuring at a settable maximum, keeping the
 * parent's measure mode.
 */
package payment.lib;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that never grows wider than its maximum width.
 */
public class ConstrainedLinearLayout extends LinearLayout {
    private int maxWidth = Integer.MAX_VALUE;

    public ConstrainedLinearLayout(Context context) {
        super(context);
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // Requests a new layout so the new cap takes effect at the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (width > maxWidth) {
            // Only the size is lowered and the mode is kept, so an exact 1000 px offer with a 600
            // px cap becomes an exact 600 px.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

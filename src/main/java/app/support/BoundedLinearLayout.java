package app.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout LinearLayout} that can bound it's max width and max height
 */
public class BoundedLinearLayout extends LinearLayout {
    /**
     * Default constructor
     *
     * @param context interface to global information about the application environment.
     */
    public BoundedLinearLayout(Context context) {
        super(context);
        // Zero means no bound; onMeasure clamps only when a bound is positive.
        maxWidth = 0;
        maxHeight = 0;
    }

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes that
     * were specified in the XML file.
     *
     * @param context the view inflate context.
     * @param attrs   attribute information set in the xml file
     */
    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain the custom attributes: index 0 is the max width, index 1 the max height
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.BoundedView);
        // A missing attribute reads as 0, so that dimension stays unbounded.
        maxWidth = a.getDimensionPixelSize(AppResources.Styleable.BoundedView_bounded_width, 0);
        maxHeight = a.getDimensionPixelSize(AppResources.Styleable.BoundedView_bounded_height, 0);
        // The typed array must be recycled only after both values have been read.
        a.recycle();
    }

    private final int maxWidth;
    private final int maxHeight;

    /**
     * Compute a width and height constraint for the children
     *
     * @param wMeasureSpec the horizontal measure specification
     * @param hMeasureSpec the vertical measure specification
     */
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        int width = MeasureSpec.getSize(wMeasureSpec);
        // The spec is narrowed only when the bound is smaller than the offered size, and the mode
        // is kept. For example, 800px offered with a max of 600 measures children against 600. An
        // UNSPECIFIED spec of size 0 is left alone.
        if (maxWidth > 0 && maxWidth < width) {
            wMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(wMeasureSpec));
        }
        int height = MeasureSpec.getSize(hMeasureSpec);
        if (maxHeight > 0 && maxHeight < height) {
            hMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(hMeasureSpec));
        }
        super.onMeasure(wMeasureSpec, hMeasureSpec);
    }


}

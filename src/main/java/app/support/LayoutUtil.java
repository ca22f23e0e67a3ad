/*
 * Helpers for sizing and styling views that are built in code. dipToPixels turns size text into
 * pixels: it reads the number and treats it as pixels when the text ends in px and as dip
 * otherwise. The other methods put that result, or a raw pixel value, into the view's layout
 * params or padding. Methods that read getLayoutParams need a view that already has params, and
 * the casting ones need the parent's params type.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout helpers for views built in code. Sizes are given as text such as "16dip", "0dp" or "3px";
 * a null size leaves the current value. Each call on layout params follows the view's addView.
 */
public final class LayoutUtil {

    public static int dipToPixels(String size, Context context) {
        // Removes a trailing run of lower-case letters, so "16dip" gives "16" and "3px" gives "3".
        // An upper-case unit such as "16DP" is kept, and Float.parseFloat then throws a
        // NumberFormatException.
        String number = size.replaceAll("[a-z]+$", "");
        // Any suffix other than px, including sp or none, is converted as dip. For example,
        // "16dip" at a density of 2.0 gives 32 pixels, and the int cast truncates any fraction.
        int unit = size.endsWith("px") ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_DIP;
        return (int) TypedValue.applyDimension(unit, Float.parseFloat(number), context.getResources().getDisplayMetrics());
    }

    private static int pixels(View view, String size, int current) {
        // A null size keeps the current pixel value, so a caller can change only some sides.
        return size == null ? current : dipToPixels(size, view.getContext());
    }

    public static void setLayoutSize(View view, int width, int height) {
        // The params come from the parent's addView; on a view that has no params yet this throws
        // a NullPointerException.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        // The params are set again so the view requests a new layout with the changed size.
        view.setLayoutParams(params);
    }

    public static void setLayoutSizeDip(View view, int width, String height) {
        // width is taken as is, in pixels or as a constant such as -1 (MATCH_PARENT); only height
        // is converted.
        setLayoutSize(view, width, dipToPixels(height, view.getContext()));
    }

    public static void setLayoutWidth(View view, String width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = dipToPixels(width, view.getContext());
        view.setLayoutParams(params);
    }

    public static void setPadding(View view, String left, String top, String right, String bottom) {
        view.setPadding(pixels(view, left, view.getPaddingLeft()), pixels(view, top, view.getPaddingTop()),
                pixels(view, right, view.getPaddingRight()), pixels(view, bottom, view.getPaddingBottom()));
    }

    public static void setMargins(View view, String left, String top, String right, String bottom) {
        // The cast fails unless the parent hands out MarginLayoutParams, as LinearLayout does.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(pixels(view, left, params.leftMargin), pixels(view, top, params.topMargin),
                pixels(view, right, params.rightMargin), pixels(view, bottom, params.bottomMargin));
        view.setLayoutParams(params);
    }

    /** Gravity of the view's own content. */
    public static void setGravity(View view, int gravity) {
        // Views of any other type are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setGravity(gravity);
        } else if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity);
        }
    }

    /** Gravity and weight of the view inside its LinearLayout (or TableRow) parent. */
    public static void setLayoutGravityAndWeight(View view, int gravity, float weight) {
        // The cast needs a LinearLayout parent. A weight above 0 takes a proportional share of the
        // leftover space, so a size of 0 with weight 1 fills whatever the other children leave.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /** An image sent as Base64 PNG text; null when the data is no image. */
    public static Bitmap decodeBase64Bitmap(String base64, Context context) {
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64. That
        // happens before the try and is not caught here.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        try {
            // decodeByteArray itself returns null when it cannot read the bytes as an image; the
            // catch covers runtime exceptions it throws.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (RuntimeException broken) {
            return null;
        }
    }

    /** A vertical status area with the given id, added to the parent at full width. */
    public static LinearLayout createStatusLayout(Context context, boolean focusable, int id, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setId(id);
        layout.setFocusable(focusable);
        // The layout is added before its size is set, because setLayoutSize needs the params that
        // addView assigns.
        parent.addView(layout);
        // -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
        setLayoutSize(layout, -1, -2);
        return layout;
    }

    public static void styleStatusText(TextView text) {
        text.setTextColor(Theme.TEXT_COLOR);
        text.setTypeface(Theme.TYPEFACE);
        // A plain number passed to setTextSize is in sp units.
        text.setTextSize(14);
    }
}

package app.support;

import android.graphics.Color;
import android.graphics.Typeface;

/** Colours and type of an item row and its amount. */
public final class UiStyle {
    public static final int labelTextColor = Color.rgb(0x33, 0x33, 0x33);
    public static final int amountTextColor = Color.rgb(0x00, 0x30, 0x87);
    public static final Typeface labelTypeface = Typeface.SANS_SERIF;
    public static final Typeface amountTypeface = Typeface.DEFAULT_BOLD;
}

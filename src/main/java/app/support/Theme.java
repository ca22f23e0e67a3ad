package app.support;

import android.graphics.Color;
import android.graphics.Typeface;

/** Colours and type of the payment screens built in code. */
public final class Theme {
    public static final int BACKGROUND_COLOR = Color.WHITE;
    public static final int TEXT_COLOR = Color.rgb(0x33, 0x33, 0x33);
    public static final Typeface TYPEFACE = Typeface.SANS_SERIF;
}

/*
 * Abstract base for the panes of an action dialog. Subclasses build their view with the given
 * UiFactory, and the other methods read back, check or save state through that view.
 */
package payment.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One part of an action dialog. A pane builds its view, reports its parameter and value from that
 * view, validates it and saves itself into a Bundle (readFrom takes the live view's state first).
 */
public abstract class Pane {
    public abstract View createView(Context context, UiFactory factory);
    public abstract String getParam();
    public abstract String getValue(View paneView);
    public abstract Bundle readFrom(View paneView);
    public abstract Bundle toBundle();
    public abstract boolean validate(View paneView);
    public abstract boolean isRemember();
}

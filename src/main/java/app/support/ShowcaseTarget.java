/*
 * Exposes an action bar target's home view; subclasses supply how it is found.
 */
package app.support;

import android.view.View;

/**
 * A showcase target in the action bar, found through its home view.
 */
public abstract class ShowcaseTarget {

    public abstract View getHomeView();
}

/*
 * Returns the action bar's home view as a showcase target. It tries the framework id
 * android.R.id.home first, then an id named "home" looked up in the activity's own package, and
 * throws RuntimeException if neither finds a view.
 */
package app.support;

import android.app.Activity;
import android.view.View;

public final class ActionBarFallbackTarget extends ShowcaseTarget {

    private Activity activity;

    public ActionBarFallbackTarget(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getHomeView() {
        View homeBtn = activity.findViewById(android.R.id.home);
        if (homeBtn == null) {
            // The id is resolved by name at run time, so no compile-time reference to the app's R
            // class is needed.
            int id = activity.getResources().getIdentifier("home", "id", activity.getPackageName());
            homeBtn = activity.findViewById(id);
            if (homeBtn == null) {
                throw new RuntimeException("insertShowcaseViewWithType cannot be used when the theme has no ActionBar");
            }
        }
        return homeBtn;
    }
}

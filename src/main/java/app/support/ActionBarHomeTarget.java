/*
 * Returns the action bar's home view as a showcase target using only the framework id
 * android.R.id.home, and throws RuntimeException when the activity has no such view.
 */
package app.support;

import android.app.Activity;
import android.view.View;

public final class ActionBarHomeTarget extends ShowcaseTarget {

    private Activity activity;

    public ActionBarHomeTarget(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getHomeView() {
        View homeBtn = activity.findViewById(android.R.id.home);
        if (homeBtn == null) {
            throw new RuntimeException("insertShowcaseViewWithType cannot be used when the theme has no ActionBar");
        }
        return homeBtn;
    }

}

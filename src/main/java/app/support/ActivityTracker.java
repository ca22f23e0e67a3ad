/*
 * Keeps a weak reference to the activity that most recently resumed and drops it when that
 * activity is destroyed. The other lifecycle callbacks do nothing.
 */
package app.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: currentActivity is the last one resumed, until it is destroyed.
 */
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile, so a reader on another thread sees the latest reference. Being weak, it does not
     * keep a finished activity alive.
     */
    volatile WeakReference<Activity> currentActivity;

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the one being tracked, so destroying an older
        // activity after a newer one resumed leaves the newer reference in place.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}

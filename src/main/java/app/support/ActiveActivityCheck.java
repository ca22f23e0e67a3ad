/*
 * Decides whether a rule passes by asking the owning TraceLog to check the current activity, if
 * that activity is still alive; otherwise it passes by default.
 */
package app.support;

import android.app.Activity;

final class ActiveActivityCheck implements RuleCheck {
    private TraceLog owner;

    ActiveActivityCheck(TraceLog manager) {
        owner = manager;
    }

    @Override
    public final Object evaluate(StateBundle settings) {
        boolean proceed = true;
        ActivityTracker tracker = ActivityLifecycle.getTracker();
        Activity activity = null;
        // The tracker's reference may be empty, so activity stays null and the check below is
        // skipped.
        if (tracker.currentActivity != null)
            activity = tracker.currentActivity.get();
        // If there is no activity, it is finishing or the owner is not ready, the check returns
        // true.
        if ( (activity != null) && (!activity.isFinishing()) && (owner.isReady()) ) {
            proceed = owner.checkActivity(activity, settings.prompt);
        }
        return proceed;
    }
}

package app.support;

import android.app.Activity;

final class ActiveActivityCheck implements RuleCheck {
    private TraceLog owner;

    ActiveActivityCheck(TraceLog manager) {
        owner = manager;
    }

    @Override
    public final Object evaluate(StateBundle task) {
        // The result stays true unless there is a live, non-finishing activity and owner is ready.
        // In that case checkActivity decides.
        boolean disableWhen = true;
        ActivityTracker tracker = ActivityLifecycle.getTracker();
        Activity activity = null;
        if (tracker.currentActivity != null)
            activity = tracker.currentActivity.get();
        if ( (activity != null) && (!activity.isFinishing()) && (owner.isReady()) ) {
            disableWhen = owner.checkActivity(activity, task.tertiary);
        }
        return disableWhen;
    }
}

/*
 * Returns an activity to a parent screen given as an Intent, through one strategy object picked
 * when the class loads. The public navigateUp forwards every call to that shared instance.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.pelvevik.activities.BaseActivity;

public final class ActivityNavigator {

    static class LegacyNavigator implements Navigator {
        LegacyNavigator() {
        }

        @Override
        public void navigateUp(Activity from, Intent intent) {
            // Starting the target with CLEAR_TOP and then finishing the caller brings an existing
            // copy of the target forward instead of stacking a new screen on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            from.startActivity(intent);
            from.finish();
        }
    }

    interface Navigator {
        void navigateUp(Activity activity, Intent intent);
    }

    private static Navigator impl;

    static final class NavigateUpNavigator extends LegacyNavigator {
        NavigateUpNavigator() {
            super();
        }

        @Override
        public final void navigateUp(Activity from, Intent to) {
            from.navigateUpTo(to);
        }
    }

    static {
        // Activity.navigateUpTo exists from API 16, so older devices take the manual path.
        if (Build.VERSION.SDK_INT >= 16) {
            impl = new NavigateUpNavigator();
        } else {
            impl = new LegacyNavigator();
        }
    }

    public static void navigateUp(BaseActivity fromActivity, Intent to) {
        impl.navigateUp(fromActivity, to);
    }
}

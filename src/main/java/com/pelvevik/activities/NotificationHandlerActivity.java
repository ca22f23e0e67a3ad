/*
 * Handles taps on the app's notifications without showing a screen of its own. onCreate reads the
 * "action" extra and, for "settings", "usage" or "apps", opens AppListActivity with the matching
 * boolean extra, and onStart then closes this activity. For "increase", applyServiceAction works
 * on the DataUsageService instead: it raises whichever limit is set and exceeded by ten percent,
 * saves it, has the service reload and recheck its limits, and toasts the new value.
 */
package com.pelvevik.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import app.support.ByteFormatter;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.DinoApplication;
import com.pelvevik.R;

/**
 * The {@link NotificationHandlerActivity} routes the taps on one of our notifications to the
 * {@link AppListActivity}, and increases the exceeded data limit when the user requests so through
 * a notification.
 */
public class NotificationHandlerActivity extends BaseActivity {

    /**
     * Value of the "action" extra. It is null when the intent carries none, and then no branch in
     * onCreate or applyServiceAction matches.
     */
    private String action;

    @Override
    public final int getContentId() {
        return 0;
    }

    @Override
    public final boolean isHomeUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        action = getIntent().getStringExtra("action");
        Intent intent;
        // Each known action opens the same target with a different flag. Any other value,
        // including "increase", starts nothing here.
        if ("settings".equals(action)) {
            intent = new Intent(NotificationHandlerActivity.this,
                    AppListActivity.class);
            intent.putExtra("show_settings", true);
            startActivity(intent);
        } else if ("usage".equals(action)) {
            intent = new Intent(NotificationHandlerActivity.this,
                    AppListActivity.class);
            intent.putExtra("show_usage", true);
            startActivity(intent);
        } else if ("apps".equals(action)) {
            intent = new Intent(NotificationHandlerActivity.this,
                    AppListActivity.class);
            intent.putExtra("show_apps", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Finishing in onStart, right after onCreate has launched the target, keeps this activity
        // from staying on screen.
        finish();
    }

    @Override
    protected final void applyServiceAction(final DataUsageService svc) {
        if ("increase".equals(action)) {
            SharedPreferences preferences = DinoApplication.getInstance().getSharedPreferences(
                    "preferences", Context.MODE_PRIVATE);

            boolean monthly = false;
            boolean increased = true;
            // The monthly limit comes first. The travel limit is only checked when the monthly one
            // is unset (-1) or not exceeded.
            if (svc.monthlyLimit != -1L && svc.monthlyUsage > svc.monthlyLimit) {
                monthly = true;
                // The compound assignment truncates the double product to a long. For example,
                // 1000 becomes 1100, and 15 gives about 16.5, which is stored as 16.
                svc.monthlyLimit *= 1.1;
                // commit() writes synchronously, so the new value is saved before the service
                // reloads its limits below.
                preferences.edit().putLong("monthly_limit", svc.monthlyLimit).commit();
            } else if (svc.travelLimit != -1L && svc.travelUsage > svc.travelLimit) {
                monthly = false;
                svc.travelLimit *= 1.1;
                preferences.edit().putLong("travel_limit", svc.travelLimit).commit();
            } else {
                increased = false;
            }

            // Reset limitReached and reload the limits so that the user can continue passing the old limit
            svc.limitReached = false;
            svc.loadLimits();
            svc.checkLimits();

            // When neither limit was exceeded, nothing grew and no toast is shown.
            Pair<Boolean, Long> monthlyAndLimit = new Pair<>(monthly, monthly ? svc.monthlyLimit : svc.travelLimit);
            // Both the format string and the value depend on monthly, and the value is read after
            // loadLimits has run.
            String message = monthlyAndLimit.first ?
                        String.format(getString(R.string.toast_increased_limit_monthly_1s),
                                ByteFormatter.format(monthlyAndLimit.second))
                    :   String.format(getString(R.string.toast_increased_limit_travel_1s),
                               ByteFormatter.format(monthlyAndLimit.second));
            if (increased) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

}

/*
 * Hosts an AppDetailFragment for one app, built from the "leader" and "packages" string extras of
 * the intent that started the activity. A new intent arriving while the activity exists only
 * records its extras in onNewIntent. onResume then swaps in a fresh fragment and clears the
 * pending flag, so later resumes keep the current fragment.
 */
package com.pelvevik.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvevik.R;

import app.support.AppDetailFragment;

public class AppDetailActivity extends BaseActivity {

    private boolean hasPendingIntent = false;
    private Intent pendingIntent;
    private String leaderName;
    private String packageNames;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        leaderName = getIntent().getStringExtra("leader");
        packageNames = getIntent().getStringExtra("packages");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a first start: after recreation the fragment manager restores the existing
        // fragment, and adding another would put a second one in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("item_id", getIntent()
                    .getLongExtra("item_id", 0));
            AppDetailFragment fragment = AppDetailFragment.newInstance(packageNames, leaderName);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.app_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        if (hasPendingIntent) {
            Bundle arguments = new Bundle();
            arguments.putLong("item_id", pendingIntent
                    .getLongExtra("item_id", 0));
            AppDetailFragment fragment = AppDetailFragment.newInstance(packageNames, leaderName);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.app_detail_container, fragment)
                    .commit();
            hasPendingIntent = false;
            pendingIntent = null;
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only records the intent here; the fragment swap waits for onResume, which runs after
        // this while the activity is being brought back.
        pendingIntent = intent;
        leaderName = intent.getStringExtra("leader");
        packageNames = intent.getStringExtra("packages");
        hasPendingIntent = true;
        super.onNewIntent(intent);
    }

    @Override
    public final boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public final int getMenuResId() {
        return 0;
    }

}

/*
 * Main screen: it shows the TabbedFragment of pages, a master switch in the action bar bound to
 * the "enabled" preference, and the settings drawer. Toggling the switch writes flags in the
 * "preferences" file and usually broadcasts the SW_CHANGE action, sometimes after asking whether
 * to also turn mobile data off. While resumed, the activity is registered on EventBus2, and its
 * onEvent handlers move connectivity, refresh and sync events onto the UI thread and into the
 * drawer fragment. A selected app opens either in the side container, when the layout has one, or
 * in AppDetailActivity. onResume also starts onboarding on the first run and queues showcase tips.
 */
package com.pelvevik.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.support.AppDetailFragment;
import app.support.BusEvent;
import app.support.ClearFlagsTask;
import app.support.EventBus2;
import app.support.Listener;
import app.support.Messages;
import app.support.NavDrawerFragment;
import app.support.PointProvider;
import app.support.RoamingSettingsFragment;
import app.support.SetFlagsTask;
import app.support.ShowcaseItem;
import app.support.TabbedFragment;
import app.support.UsageFragment;
import app.support.ViewLocationProvider;
import app.support.VpnResultListener;

import com.pixplicity.dinolib.app.DinoVpnService;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.pelvevik.interfaces.IAppList;
import com.pelvevik.interfaces.MasterDetailSelectionListener;
import com.pelvevik.models.Showcase;
import com.pelvevik.receivers.ConnectivityStateChangeReceiver;

public class AppListActivity extends BaseActivity implements MasterDetailSelectionListener, VpnResultListener {

    /**
     * True when the inflated layout contains app_detail_container; onItemSelected uses it to
     * choose between that container and a new AppDetailActivity.
     */
    private boolean twoPane;

    private TabbedFragment listFragment;

    /**
     * Master on/off switch from the action bar; its checked state is re-synced from the "enabled"
     * preference in onCreate and onResume.
     */
    Switch mainSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        DinoApp.refreshAppList(this);
        if (findViewById(R.id.app_detail_container) != null) {
            twoPane = true;
        }
        // When ConnectivityStateChangeReceiver has no current state yet, the same SW_CHANGE
        // broadcast that the switch sends is issued once at start.
        if (ConnectivityStateChangeReceiver.getCurrentState() == null) {
            Intent i = new Intent();
            i.setAction("com.pelvevik.intent.action.SW_CHANGE");
            sendBroadcast(i);
        }
        setupActionBar();
        // Reuses the tabbed fragment restored under its tag after recreation; a new one is added
        // only when none exists, so recreation does not stack two.
        listFragment = (TabbedFragment) getSupportFragmentManager().findFragmentByTag(TabbedFragment.TAG);
        if (listFragment == null) {
            listFragment = TabbedFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(
                    R.id.content_frame, listFragment, TabbedFragment.TAG)
                    .commitAllowingStateLoss();
        }
        mainSwitch = (Switch) findViewById(R.id.tb_main_switch);
        mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Switching off while domestic or abroad mode is enabled needs extra handling
                // around mobile data; every other change takes the else branch below.
                if (!isChecked && (DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled_domestic", false) || DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled_abroad", false))) {
                    if(((DinoApp)DinoApp.getInstance()).isMobileDataEnabled()) {
                        // Cancel restores the switch from the stored "enabled" flag, which has not
                        // changed yet. "No" only clears "enabled", while "yes" also sets
                        // mobile_data_off and turns mobile data off; both then broadcast
                        // SW_CHANGE.
                        final AlertDialog dialog = new AlertDialog.Builder(AppListActivity.this)
                                .setTitle(R.string.mobile_data_dialog_title)
                                .setMessage(R.string.mobile_data_dialog_text)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        mainSwitch.setChecked(DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled", false));
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, final int btn) {
                                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
                                        final Intent i = new Intent();
                                        i.setAction("com.pelvevik.intent.action.SW_CHANGE");
                                        sendBroadcast(i);
                                    }
                                })
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, final int btn) {
                                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
                                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("mobile_data_off", true).commit();
                                        ((DinoApp) DinoApp.getInstance()).toggleMobileData(false, true);
                                        final Intent i = new Intent();
                                        i.setAction("com.pelvevik.intent.action.SW_CHANGE");
                                        sendBroadcast(i);
                                    }
                                }).create();
                        // When mobile data is locked, no dialog is shown: only "enabled" is
                        // cleared, and this path sends no SW_CHANGE broadcast.
                        if(DinoApp.isMobileDataLocked()) {
                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
                        } else {
                            dialog.show();
                        }
                    } else {
                        // Mobile data is already off, so the flag is stored as false with no
                        // broadcast.
                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled", isChecked).commit();
                    }
                } else {
                    // Switching on, or off with neither domestic nor abroad mode enabled: store
                    // the state, clear mobile_data_off when turning on, then broadcast SW_CHANGE.
                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled", isChecked).commit();
                    if (isChecked) {
                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("mobile_data_off", false).commit();
                    }
                    final Intent i = new Intent();
                    i.setAction("com.pelvevik.intent.action.SW_CHANGE");
                    sendBroadcast(i);
                }
            }

        });
        // Runs after the listener is attached, so onCheckedChanged fires here whenever the stored
        // value differs from the switch's current state.
        mainSwitch.setChecked(DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled", false));
        // Applies the launching intent's show_settings, show_usage and show_apps extras exactly as
        // for intents delivered later.
        onNewIntent(getIntent());
    }

    /**
     * Puts the actionbar_buttons_main view at the right, vertically centred, and shows the logo
     * instead of a title, before the base setup runs.
     */
    @Override
    protected final void setupActionBar() {
        final ActionBar ab = getActionBar();
        final View customView = getLayoutInflater().inflate(R.layout.actionbar_buttons_main, null);
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        ab.setLogo(R.drawable.im_logo);
        ab.setCustomView(customView, layoutParams);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(true);
        ab.setHomeButtonEnabled(true);
        super.setupActionBar();
    }

    @Override
    public final int getDrawerViewId() {
        return R.id.navigation_drawer;
    }

    /**
     * show_settings opens the settings drawer with skipNextOpen set; show_usage pages to tab 0 and
     * show_apps to tab 1. Paging is skipped while the tabbed fragment has no pager yet. If both
     * paging extras are set, show_apps wins because it is applied last.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("show_settings", false)) {
            final NavDrawerFragment drawerFragment = (RoamingSettingsFragment) super.getDrawerFragment();
            drawerFragment.skipNextOpen = true;
            drawerFragment.drawerLayout.openDrawer(drawerFragment.drawerContainer);
        }

        if (intent.getBooleanExtra("show_usage", false) && listFragment.pager != null) {
            listFragment.pager.setCurrentItem(0);
        }
        if (intent.getBooleanExtra("show_apps", false) && listFragment.pager != null) {
            listFragment.pager.setCurrentItem(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so no bus events reach the activity while it
        // is paused.
        EventBus2.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        // Re-syncs the switch with the stored flag on every return to the foreground; as in
        // onCreate, a differing value runs the change listener.
        mainSwitch.setChecked(DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled", false));
        super.onResume();
        // The bus handlers below get events only while the activity is resumed.
        final EventBus2 bus = EventBus2.getDefault();
        bus.register(this, bus.eventMethodName, false, 0);
        final DinoApp app = (DinoApp) DinoApp.getInstance();
        // On the first run, onboarding starts once: had_first_run is persisted and the in-memory
        // firstRun flag is cleared, so later resumes skip it.
        if (app.firstRun) {
            final Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);
            app.getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("had_first_run", true).commit();
            app.firstRun = false;
        }
        // When the drawer tip (showcase 1) is pending, the drawers are closed first. The switch
        // tip (showcase 0) is added to showcases before the drawer tip.
        final boolean showSettingsShowcase = isShowcasePending(1);
        if (showSettingsShowcase) {
            getSettingsDrawer().drawerLayout.closeDrawers();
        }
        final boolean showStatusShowcase = isShowcasePending(0);
        if (showStatusShowcase) {
            final Showcase showcase = new Showcase(R.string.showcase_main_toggle_title, R.string.showcase_main_toggle_body, new ViewLocationProvider(R.id.tb_main_switch, this));
            showcases.add(showcase);
            startShowcase();
        }
        if (showSettingsShowcase) {
            final Showcase showcase = new Showcase(R.string.showcase_drawer_title, R.string.showcase_drawer_body, new PointProvider() {

                @Override
                public final Point getPoint() {
                    // Aims the tip at 24dp from the top-left corner on both axes, converted to
                    // pixels; for example, at a display density of 2.0 this gives (48, 48).
                    final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, AppListActivity.this.getResources().getDisplayMetrics());
                    return new Point(px, px);
                }

            }, new Listener() {

                @Override
                public final void onFinish() {
                    final RoamingSettingsFragment drawerFragment = getSettingsDrawer();
                    drawerFragment.skipNextOpen = true;
                    drawerFragment.drawerLayout.openDrawer(drawerFragment.drawerContainer);
                }

                @Override
                public final void onProgress(final ShowcaseItem item) {
                    getSettingsDrawer().drawerLayout.closeDrawers();
                }

                @Override
                public final void onFailure(final ShowcaseItem item) {
                    getSettingsDrawer().drawerLayout.closeDrawers();
                }

            });
            showcases.add(showcase);
            startShowcase();
        }
    }

    /**
     * Typed access to the base class's drawer fragment; the cast assumes the drawer is a
     * RoamingSettingsFragment.
     */
    protected final RoamingSettingsFragment getSettingsDrawer() {
        return (RoamingSettingsFragment) super.getDrawerFragment();
    }

    /**
     * Each bus handler hops to the UI thread with runOnUiThread before touching the drawer or
     * switch, whatever thread posts the event. This one forwards the connection state to the
     * drawer.
     */
    public void onEvent(final ConnectivityStateChangeReceiver.ConnectionState event) {
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                getSettingsDrawer().onEvent(event);
            }

        });
    }

    public void onEvent(final BusEvent event) {
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                getSettingsDrawer().refresh();
            }

        });
    }

    public void onEvent(final Messages.SyncEvent event) {
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                // The master switch is disabled while a sync is active and enabled again when the
                // event reports it inactive.
                mainSwitch.setEnabled(!event.active);
                getSettingsDrawer().onEvent(event);
            }

        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // For request 10017, unless cancelled, a WIFI_DISABLED state at home or abroad reports the
        // VPN as on to the app. DinoVpnService.handleActivityResult then gets the result; when it
        // returns true, the base class never sees it.
        if (requestCode == 10017) {
            if (resultCode != RESULT_CANCELED) {
                if (ConnectivityStateChangeReceiver.getCurrentState() == ConnectivityStateChangeReceiver.ConnectionState.ABROAD_WIFI_DISABLED
                        || ConnectivityStateChangeReceiver.getCurrentState() == ConnectivityStateChangeReceiver.ConnectionState.HOME_WIFI_DISABLED) {
                    DinoApp.getInstance().onVpnStateChanged(true);
                }
            }
            if (DinoVpnService.handleActivityResult(this, requestCode, resultCode)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemSelected(final long appId, final int pos) {
        // The page is looked up by its pager position. Only pages implementing IAppList can
        // resolve the id, and an unknown id or any other page returns with nothing opened.
        final Fragment page = listFragment.pagerAdapter.findFragment(pos);
        IAppList.AppInfoItem appInfo = null;
        if (page instanceof IAppList) {
            appInfo = ((IAppList) page).getApp(appId);
        }
        if (appInfo == null) {
            return;
        }
        // Two-pane: a new detail fragment replaces the side container's content. Single pane:
        // AppDetailActivity starts with "leader" set to the app name and "packages" to the package
        // name.
        if (twoPane) {
            final Bundle arguments = new Bundle();
            arguments.putLong("item_id", appId);
            arguments.putString("leader", appInfo.appName);
            arguments.putString("packages", appInfo.packageName);
            final AppDetailFragment fragment = AppDetailFragment.newInstance(appInfo.packageName, appInfo.appName);
            getSupportFragmentManager().beginTransaction().replace(R.id.app_detail_container, fragment)
                    .commit();
        } else {
            final Intent detailIntent = new Intent(this, AppDetailActivity.class);
            detailIntent.putExtra("leader", appInfo.appName);
            detailIntent.putExtra("packages", appInfo.packageName);
            startActivity(detailIntent);
        }
    }

    @Override
    public final int getMenuResId() {
        return R.menu.main;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Page 1 of the pager is cast to UsageFragment for every item; the block and unblock tasks
        // both receive it and its activity.
        final UsageFragment fragment = (UsageFragment) listFragment.pagerAdapter.findFragment(1);
        switch (item.getItemId()) {
            case R.id.action_block_all:
                new ClearFlagsTask(fragment, fragment.getActivity()).execute(new Void[0]);
                break;
            case R.id.action_unblock_all:
                DinoApp.hasPremium();
                new SetFlagsTask(fragment, fragment.getActivity()).execute(new Void[0]);
                break;
            case R.id.action_settings:
                final NavDrawerFragment drawerFragment = (RoamingSettingsFragment) super.getDrawerFragment();
                // Opened from the menu with skipNextOpen false, unlike the show_settings and
                // showcase paths, which set it to true.
                drawerFragment.skipNextOpen = false;
                drawerFragment.drawerLayout.openDrawer(drawerFragment.drawerContainer);
                break;
            case R.id.action_clear_stats:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.clear_statistics_title)
                        .setMessage(R.string.clear_statistics_message)
                        .setPositiveButton(R.string.clear_statistics_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int btn) {
                                // Confirming posts a RetryEvent on the bus; the negative button
                                // just closes the dialog.
                                EventBus2.getDefault().post(new Messages.RetryEvent());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, final int btn) {
                                // Ignore
                            }
                        }).create().show();
                break;
            case R.id.action_test_developer:
                startActivity(new Intent(this, DeveloperSettingsActivity.class));
                break;
            default:
                break;
        }
        // Every item, handled above or not, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean isNavigationEnabled() {
        return true;
    }

}

/*
 * Launches the app and drives premium buying and the demo: the billing classes' static pay calls
 * decide whether the store and the app's server accept the premium SKU, and checkout plays the
 * store's activity and feeds its result back through onActivityResult. The demo tests work on two
 * counter files, one in the cache dir and one in external storage, each holding a decimal count;
 * write adds a newline and read trims it. openDetail reaches AppDetailActivity by tapping the
 * media server row and building the activity from the intent that the tap started.
 */
package com.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.CheckoutActivity;
import com.android.vending.billing.InAppBillingService;
import com.pelvevik.activities.AppDetailActivity;
import com.pelvevik.activities.AppListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.support.TabbedFragment;
import example.api.ApiServer;
import support.Sku;

/**
 * J17 premium and J18 demo, from the start command's launch: the inventory restored at start,
 * the drawer's Upgrade button, the purchase verified with the app's server, and the demo dialog
 * of the app detail's upgrade banner.
 */
@RunWith(HostRunner.class)
public class PremiumTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The demo counter is kept in two files, and the smaller count is the one that applies.
     */
    private final File cacheDemo = new File(app.getCacheDir(), "demo");
    private final File externalDemo = new File(Environment.getExternalStorageDirectory(), "pelvevik/demo");

    @Test
    public void upgradeWhileUnpaidLeavesTheAppFree() throws Exception {
        Activity activity = Start.launch();
        // At start the store's billing was set up, its inventory and the server's were asked, and
        // they restored nothing.
        assertTrue(((DinoApp) app).iabReady);
        // Set even though nothing was restored.
        assertTrue(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("iab_restored", false));
        assertFalse(DinoApp.hasPremium());

        activity.findViewById(R.id.bt_upgrade).performClick();
        Start.settle();
        // Without pay calls the store refuses the SKU, and the toast shows its message.
        assertEquals("Purchase failed: Unable to buy item", ShadowToast.getTextOfLatestToast());
        assertFalse(DinoApp.hasPremium());
        assertTrue(activity.findViewById(R.id.bt_upgrade).getVisibility() == View.VISIBLE);
    }

    @Test
    public void paidPurchaseIsVerifiedAndGrantsPremium() throws Exception {
        Activity activity = Start.launch();
        Activity detail = openDetail(activity);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.vg_upgrade).getVisibility());
        // Both the store and the server must accept before premium is granted.
        InAppBillingService.pay(Sku.PREMIUM.id);
        ApiServer.pay(Sku.PREMIUM.id);

        activity.findViewById(R.id.bt_upgrade).performClick();
        checkout(activity, true);
        assertTrue(DinoApp.hasPremium());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_upgrade).getVisibility());
        // The detail screen already open also hides its banner once premium is granted.
        assertEquals(View.GONE, detail.findViewById(R.id.vg_upgrade).getVisibility());
    }

    @Test
    public void cancelledOrRefusedPurchaseLeavesTheAppFree() throws Exception {
        Activity activity = Start.launch();
        InAppBillingService.pay(Sku.PREMIUM.id);
        activity.findViewById(R.id.bt_upgrade).performClick();
        // false hands back RESULT_CANCELED with an empty intent, as a cancelled checkout does.
        checkout(activity, false);
        assertEquals("Purchase failed: User canceled.", ShadowToast.getTextOfLatestToast());
        assertFalse(DinoApp.hasPremium());

        // The store took the payment, but the app's server refuses to verify it.
        activity.findViewById(R.id.bt_upgrade).performClick();
        // Only the store was paid in this test, so the server's verification fails and the button
        // stays.
        checkout(activity, true);
        assertFalse(DinoApp.hasPremium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_upgrade).getVisibility());
    }

    @Test
    public void demoUnlockCountsDownInBothFiles() throws Exception {
        Activity detail = openDetail(Start.launch());
        // Opening the detail screen left a cache count of 10.
        assertEquals("10", read(cacheDemo));

        Dialog demo = openDemo(detail);
        // Progress is 10 minus the count: with 10 left it is 0.
        assertEquals(0, ((ProgressBar) demo.findViewById(R.id.pb_demo)).getProgress());
        demo.findViewById(R.id.bt_unlock).performClick();
        // One unlock takes both files from 10 to 9 and grants access without premium.
        assertEquals("9", read(cacheDemo));
        assertEquals("9", read(externalDemo));
        assertTrue(DinoApp.hasAccess());
        assertFalse(DinoApp.hasPremium());
        assertEquals(View.GONE, detail.findViewById(R.id.vg_upgrade).getVisibility());
    }

    @Test
    public void theSmallerCountWinsAndAnUsedUpDemoOffersTheUpgrade() throws Exception {
        Activity detail = openDetail(Start.launch());
        write(cacheDemo, 5);
        write(externalDemo, 1);
        Dialog demo = openDemo(detail);
        // The smaller count, 1, applies: progress is 10 - 1 = 9.
        assertEquals(9, ((ProgressBar) demo.findViewById(R.id.pb_demo)).getProgress());
        assertTrue(((TextView) demo.findViewById(R.id.tv_demo_message)).getText().toString().startsWith("You have 1 demo day left"));
        demo.findViewById(R.id.bt_cancel).performClick();

        // The cache now holds 0, the smaller count, so the button offers the upgrade instead of
        // the demo.
        write(cacheDemo, 0);
        detail.findViewById(R.id.bt_demo_upgrade).performClick();
        Start.settle();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // The used-up count is written to the external file too, so both files agree.
        assertEquals("0", read(externalDemo));
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // Nothing was paid, so the purchase fails and access stays off.
        assertEquals("Purchase failed: Unable to buy item", ShadowToast.getTextOfLatestToast());
        assertFalse(DinoApp.hasAccess());
    }

    /**
     * Taps the media server's row in the Apps tab and starts the detail screen that it asks for.
     */
    private Activity openDetail(Activity main) throws Exception {
        TabbedFragment tabs = (TabbedFragment) ((AppListActivity) main).getSupportFragmentManager()
                .findFragmentByTag(TabbedFragment.TAG);
        ListView list = (ListView) tabs.pagerAdapter.findFragment(1).getView().findViewById(R.id.lv_apps);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.tv_app);
            if (label != null && label.getText().toString().equals(app.getString(R.string.mediaserver_name))) {
                // Clicks every child whose label matches; if none matches, no activity starts and
                // the assert below fails.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // The started intent is recorded on the Application's shadow and used to build the detail
        // screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        Start.settle();
        return detail;
    }

    private static Dialog openDemo(Activity detail) throws Exception {
        detail.findViewById(R.id.bt_demo_upgrade).performClick();
        Start.settle();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertTrue(demo.isShowing());
        return demo;
    }

    /**
     * Runs the store's checkout that the purchase started, and hands its result back (paid) or
     * cancels it.
     */
    private static void checkout(Activity activity, boolean pay) throws Exception {
        Start.settle();
        Intent checkout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // Setup runs the store's activity, which sets its result; the shadow reads that code and
        // intent back.
        ShadowActivity store = shadowOf(Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get());
        ((AppListActivity) activity).onActivityResult(10001, pay ? store.getResultCode() : Activity.RESULT_CANCELED,
                pay ? store.getResultIntent() : new Intent());
        Start.settle();
    }

    private static String read(File file) throws Exception {
        // Trimmed so the newline that write adds is not part of the compared count.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static void write(File file, int count) throws Exception {
        Files.write(file.toPath(), (count + "\n").getBytes(StandardCharsets.UTF_8));
    }
}

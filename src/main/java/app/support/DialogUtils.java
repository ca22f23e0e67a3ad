/*
 * Shows the app's alert dialogs: three fixed warnings that differ only in their title and text
 * resources, and an upgrade offer. All three warnings go through one private builder that gives
 * them a single OK button, and each also has a second public name that forwards to it. The upgrade
 * path runs from the dialog's positive button into the activity's purchase flow. On a zero
 * response code it continues to the app's purchase verification, and on any other code it ends in
 * a toast.
 */
package app.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.pelvevik.activities.BaseActivity;

import support.BillingResult;
import support.Purchase;
import support.Sku;
import support.Toaster;

/**
 * The warnings shown when an app is allowed while a group it depends on is blocked, and the
 * upgrade offer. Each warning has two names.
 */
public final class DialogUtils {

    /**
     * An app is allowed while the android system group is blocked.
     */
    public static void showAndroidWarning(Context context, AppUsagePolicy androidGroup) {
        show(context, R.string.android_warning_title, R.string.android_warning_text);
    }

    /**
     * An app that uses Google Play services is allowed while that group is blocked.
     */
    public static void showGmsWarning(Context context, AppUsagePolicy gmsGroup) {
        show(context, R.string.gms_warning_title, R.string.gms_warning_text);
    }

    /**
     * YouTube is allowed while the media server (background mode) is blocked.
     */
    public static void showYoutubeWarning(Context context, AppUsagePolicy mediaServerGroup) {
        show(context, R.string.youtube_warning_title, R.string.youtube_warning_text);
    }

    public static void showNotice(Context context, AppUsagePolicy androidGroup) {
        showAndroidWarning(context, androidGroup);
    }

    public static void showPrompt(Context context, AppUsagePolicy gmsGroup) {
        showGmsWarning(context, gmsGroup);
    }

    public static void showWarning(Context context, AppUsagePolicy mediaServerGroup) {
        showYoutubeWarning(context, mediaServerGroup);
    }

    /**
     * Offers premium; Upgrade starts the purchase, which is verified when it succeeds.
     */
    public static void showUpgrade(final BaseActivity activity) {
        // Cancel has a null listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity's purchase flow calls this listener when the purchase ends.
                        // The listener keeps a reference to the activity because it needs it for
                        // the failure toast.
                        activity.startPurchase(Sku.PREMIUM, new PurchaseFlow.PurchaseListener() {
                            @Override
                            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                // Only response code 0 counts as success. Any other code skips
                                // verification and shows the result's message to the user.
                                if (result.responseCode == 0) {
                                    DinoApp.verifyPurchase(purchase, false);
                                } else {
                                    Toaster.show(activity, "Purchase failed: " + result.message);
                                }
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Neither builder-made button has a listener, so OK only dismisses the dialog. The context has
     * to be one that can host a dialog, such as an activity.
     */
    private static void show(Context context, int title, int text) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

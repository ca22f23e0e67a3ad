/*
 * Checks that refusing the VPN permission does not stop a later retry from asking again. A
 * non-null prepare result makes the system report the permission as not yet granted, so
 * requestPermissionAndStart must show the system dialog with request code 10017. The refusal is
 * fed back through handleActivityResult, and clearing the static pending flag imitates the retry
 * before the second request.
 */
package com.pixplicity.dinolib.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import app.support.VpnResultListener;
import com.pelvevik.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Asking for the VPN permission.
 */
@RunWith(HostRunner.class)

public class VpnPermissionTest {

    /**
     * An empty activity whose only job is to be a VpnResultListener, the kind of caller the
     * permission flow takes.
     */
    public static class AskingActivity extends Activity implements VpnResultListener {
    }

    @Test
    public void refusedPermissionIsAskedForAgainOnRetry() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        AskingActivity activity = Robolectric.buildActivity(AskingActivity.class).create().get();

        assertEquals(DinoVpnService.StartResult.DIALOG, DinoVpnService.requestPermissionAndStart(activity, true));
        DinoVpnService.handleActivityResult(activity, 10017, Activity.RESULT_CANCELED);
        // what the refusal dialog's retry does
        DinoVpnService.setStartPending(false);
        assertEquals(DinoVpnService.StartResult.DIALOG, DinoVpnService.requestPermissionAndStart(activity, true));
        // Shows that the retry actually launched the permission intent again with the same request
        // code, rather than only returning DIALOG.
        assertEquals(10017, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The second refusal and reset leave the static pending flag cleared for whatever runs
        // after this test.
        DinoVpnService.handleActivityResult(activity, 10017, Activity.RESULT_CANCELED);
        DinoVpnService.setStartPending(false);
    }
}

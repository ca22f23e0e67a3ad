/*
 * Runnable that re-blocks Google Play, as its toast says. It cancels the target's pending retry,
 * blocks the android, GMS and vending entries whose saved policy was not allowed, always blocks
 * the app's own entry, and shows a toast. It relies on fields filled by DinoApp.refreshAppEntries.
 */
package com.pelvevik;

import android.widget.Toast;

import support.Firewall;

public final class GooglePlayReblocker implements Runnable {

    final DinoApp target;

    public GooglePlayReblocker(DinoApp dinoApp) {
        super();
        this.target = dinoApp;
    }

    @Override
    public void run() {
        // Both fields must be set before removeCallbacks can cancel the pending retry on that
        // handler.
        if (this.target.retryRunnable != null && this.target.handler != null) {
            this.target.handler.removeCallbacks(this.target.retryRunnable);
        }
        if (!this.target.androidAllowed) {
            this.target.updateAppRule(Firewall.Scope.APP, this.target.androidApp
                    , DinoApp.ApplyMode.MODE_BLOCK, null);
        }
        if (!this.target.gmsAllowed) {
            this.target.updateAppRule(Firewall.Scope.APP, this.target.gmsApp
                    , DinoApp.ApplyMode.MODE_BLOCK, null);
        }
        if (!this.target.vendingAllowed) {
            this.target.updateAppRule(Firewall.Scope.APP, this.target.vendingApp
                    , DinoApp.ApplyMode.MODE_BLOCK, null);
        }
        this.target.updateAppRule(Firewall.Scope.APP, this.target.ownApp
                , DinoApp.ApplyMode.MODE_BLOCK, null);
        Toast.makeText(this.target, "Google Play temporarily reblocked", Toast.LENGTH_LONG).show();
    }
}

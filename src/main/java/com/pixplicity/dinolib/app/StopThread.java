/*
 * Tears down the VPN on its own thread. It stops TunnelManager, clears the running and
 * start-pending flags, posts HideEvent(false), drops the foreground notification and stops the
 * service. When a reason was given, it reports it through reportFailure with stop false, so no
 * further StopThread is started.
 */
package com.pixplicity.dinolib.app;

import app.support.EventBus2;
import app.support.Messages;
import app.support.TunnelManager;

final class StopThread extends Thread {

    final DinoVpnService service;
    final DinoVpnService.VpnError reason;
    final int code;
    final Throwable error;

    StopThread(DinoVpnService service, DinoVpnService.VpnError reason, int code, Throwable error) {
        this.service = service;
        this.reason = reason;
        this.code = code;
        this.error = error;
    }

    public final void run() {
        TunnelManager.getInstance().stop();
        service.running = false;
        EventBus2.getDefault().post(new Messages.HideEvent(false));

        // Clear the start flag
        DinoVpnService.setStartPending(false);
        service.stopForeground(true);
        service.stopSelf();
        if (reason != null) {
            // stop is false here, which ends the chain started when reportFailure was called with
            // stop true.
            service.reportFailure(reason, code, error, false);
        }
    }
}

package app.support;

import android.content.Intent;

/**
 * An activity that can show the system's VPN permission dialog for DinoVpnService and receive its
 * result.
 */
public interface VpnResultListener {

    void startActivityForResult(Intent intent, int requestCode);
}

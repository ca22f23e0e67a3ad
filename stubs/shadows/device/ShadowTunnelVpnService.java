package device;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Stand-in for the system side of VpnService: the VPN permission is given, and every socket can
 * be kept out of the tunnel (on this machine no traffic enters the TunDevice by itself).
 */
@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {

    /**
     * The user has given the app the VPN permission.
     */
    @Implementation
    protected static Intent prepare(Context context) {
        return null;
    }

    /**
     * Both protect overloads return true and keep nothing out of any tunnel, unlike Android, where
     * protect can fail and return false.
     */
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}

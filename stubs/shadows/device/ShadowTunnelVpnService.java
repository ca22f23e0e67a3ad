package device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Stand-in for the system side of VpnService.protect: every socket can be kept out of the
 * tunnel (on this machine no traffic enters the TunDevice by itself).
 */
@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}

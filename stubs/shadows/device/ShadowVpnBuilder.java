package device;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Stand-in for the system side of VpnService.Builder: the interface it establishes is the
 * TunDevice; the addresses, routes and session are accepted as given.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    /**
     * Arguments are ignored without checks, here and in addRoute, whereas Android's Builder throws
     * IllegalArgumentException for an invalid address or prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return TunDevice.establish();
    }
}

package device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Iterator;

/**
 * Stand-in for the kernel's /proc/self/net tables that app.support.ProcFileReader reads: the
 * lines come from the TunDevice's list of app sockets.
 */
@Implements(className = "app.support.ProcFileReader", isInAndroidSdk = false)
public class ShadowProcFileReader {

    private Iterator<String> lines;

    @Implementation
    protected void __constructor__(String path) {
        lines = TunDevice.table(path).iterator();
    }

    @Implementation
    protected String readLine() {
        return lines.hasNext() ? lines.next() : null;
    }
}

/*
 * Lazily created singleton holding the system ConnectivityManager, looked up from whichever
 * Context reaches getInstance first; contexts passed on later calls are not used.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;

public final class ConnectivityHelper {

    private static ConnectivityHelper instance;

    public static synchronized ConnectivityHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new ConnectivityHelper(context);
        }
        return instance;
    }

    public final ConnectivityManager connectivityManager;

    private ConnectivityHelper(final Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

}

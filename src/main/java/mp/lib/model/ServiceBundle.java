/*
 * Reads a service's cached configuration for one operator, and keeps the bundle version for it in
 * private shared preferences. Both the file path and the preference key are built from the service
 * id and the operator's mcc and mnc, so each operator network gets its own cached copy and
 * version. fetch parses the file with ServiceXmlParser.
 */
package mp.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import payment.lib.DeviceInfo;
import payment.lib.FetchException;
import payment.lib.PreferencesHelper;
import payment.lib.ServiceXmlParser;

/**
 * The service configuration cached on the device, files/<service id>/<mcc>/<mnc>/FortumoService.xml,
 * and the bundle version it came with.
 */
public class ServiceBundle {
    private static final String PREFS = "com.fortumo.android.PREFS";

    private final Context context;
    private final String serviceId;
    private final String appSecret;
    private final DeviceInfo.OperatorInfo operator;

    public ServiceBundle(Context context, String serviceId, String appSecret, DeviceInfo.OperatorInfo operator) {
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.operator = operator;
    }

    /**
     * Parses the cached service file. Without one it fails with code -2 (no data).
     */
    public ServiceConfig fetch() throws IOException {
        // Example: service abc on mcc 123 and mnc 45 reads files/abc/123/45/ followed by the
        // cached file's name.
        File file = new File(context.getFilesDir(), serviceId + File.separator + operator.getMcc()
                + File.separator + operator.getMnc() + File.separator + "FortumoService.xml");
        if (!file.exists()) {
            throw new FetchException(true, -2, "No cached service for " + serviceId);
        }
        // Opened outside the try, so the finally closes it even when parsing throws.
        InputStream in = new FileInputStream(file);
        try {
            return new ServiceXmlParser(context, serviceId, appSecret).parse(in);
        } finally {
            in.close();
        }
    }

    private static String versionKey(String serviceId, DeviceInfo.OperatorInfo operator) {
        // Example: service abc with mcc 123 and mnc 45 gives bundle_version_abc_123_45.
        return "bundle_version_" + serviceId + "_" + operator.getMcc() + "_" + operator.getMnc();
    }

    public static String getBundleVersion(Context context, String serviceId, DeviceInfo.OperatorInfo operator) {
        // null when no version has been stored for this service and operator.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(versionKey(serviceId, operator), null);
    }

    public static void storeBundleVersion(Context context, String serviceId, DeviceInfo.OperatorInfo operator, String version) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(versionKey(serviceId, operator), version);
        PreferencesHelper.commit(editor);
    }
}

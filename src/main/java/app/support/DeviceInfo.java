/*
 * Static device descriptors; OS version and model are read from Build when the class loads, and
 * every field can be reassigned.
 */
package app.support;

import android.os.Build;

public final class DeviceInfo {
    public static String platform = "Android";
    public static String deviceType = "mobile";
    public static String productId = "mplandroid";
    public static String osVersion = Build.VERSION.RELEASE;
    public static String deviceModel = Build.MODEL;
}

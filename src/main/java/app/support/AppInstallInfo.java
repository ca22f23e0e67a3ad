/*
 * Gives the app's display label and a per-install identifier. The identifier is kept in the
 * SharedPreferences file named by prefsName, under the key InstallationGUID. getInstallationId
 * creates it through savePreference on the first call and returns the stored value after that, so
 * it stays the same until that preferences file is cleared.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public class AppInstallInfo
{
  private static final String tag = AppInstallInfo.class.getSimpleName();

  public String prefsName;
  public Context context;

  public AppInstallInfo(final Context context, final String prefsName)
  {
    this.context = context;
    this.prefsName = prefsName;
  }

  /**
   * Reads the label from this package's own PackageInfo, and returns null if the package manager
   * cannot find the package.
   */
  public final String getAppName()
  {
    try
    {
      final PackageManager pm = context.getPackageManager();
      final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      return packageInfo.applicationInfo.loadLabel(pm).toString();
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return null;
    }
  }

  public final void savePreference(final String key, final String value)
  {
    final SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = sp.edit();
    editor.putString(key, value);
    // commit writes synchronously before returning, so a read made right after this call sees the
    // new value.
    editor.commit();
  }

  public final String getInstallationId()
  {
    final SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String id = sp.getString("InstallationGUID", null);

    if (id != null)
    {
      return id;
    }

    // On a miss, a random UUID string is saved and then read back from the same file, so the value
    // returned is the one that was persisted.
    savePreference("InstallationGUID", UUID.randomUUID().toString());

    final SharedPreferences spID = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    return spID.getString("InstallationGUID", null);
  }

}

/*
 * Checks at runtime that the app's own manifest declares every named activity. If any are missing,
 * it throws an exception listing them.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManifestChecker {
	private Context context;

	public ManifestChecker(Activity activity) {
		this.context = activity;
	}
	
	public final void checkRequiredActivities(List<String> requiredActivities) {
		try {
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// Names are matched exactly against ActivityInfo.name, which holds the fully qualified
			// class name. Duplicate required names collapse in the set.
			Set<String> activitiesToFind = new HashSet<String>(requiredActivities);
			// activities is null when the package declares none, and then every required name is
			// reported.
			if (packageInfo.activities != null) {
				for (ActivityInfo activity : packageInfo.activities) {
					activitiesToFind.remove(activity.name);
				}
			}
			if (!activitiesToFind.isEmpty()) {
				throw new RuntimeException("Missing required activities in manifest:" + activitiesToFind);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Exception loading manifest" + e.getMessage());
		}
	}
}

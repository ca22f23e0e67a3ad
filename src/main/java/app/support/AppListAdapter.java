/*
 * Binds an array of data usage entries to list rows, each showing an app name, an icon and a
 * formatted byte count. A class-wide billing period setting chooses whether monthly or travel byte
 * counts are shown, so changing it affects every adapter on its next getView. Icons come from
 * AppInfo.getIcon when it returns one. Otherwise an AsyncImageLoader task decodes the icon in the
 * background, keyed by package name, and a placeholder AsyncDrawable links the ImageView to that
 * task.
 */
package app.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pixplicity.dinolib.app.AppInfo;
import com.pelvevik.DinoApp;
import com.pelvevik.R;

public final class AppListAdapter extends ArrayAdapter<DataUsageEntry> {

	Context					context;
	public DataUsageEntry[]		items;
	/**
	 * Static, so it is shared by all instances; any value other than "monthly" selects travel
	 * bytes.
	 */
	private static String	billingPeriod	= "monthly";

	public AppListAdapter(FragmentActivity context, int resource, int textViewResourceId,
			DataUsageEntry[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}


	public static void setBillingPeriod(String period)
	{
		billingPeriod = period;
	}

	public static String getBillingPeriod()
	{
		return billingPeriod;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.list_app, null);
		}
		// A new holder is built for every row, including recycled ones, and replaces any earlier
		// tag.
		final AppItemViewHolder holder = new AppItemViewHolder(row);
		row.setTag(holder);
		final DataUsageEntry app = items[position];
		// The entry is changed in place, so after the first bind the replaced name stays in items.
		if (app.appName.equals(((DinoApp) DinoApp.getInstance()).androidAppName))
			app.appName = context.getString(R.string.android_system);
		final String appName = app.appName, packageName = app.packageName;

		long data;
		holder.appSwitch.setVisibility(View.GONE);
		// For example, after setBillingPeriod("travel") the row shows travelBytes.
		if (billingPeriod.equals("monthly"))
			data = app.monthlyBytes;
		else
			data = app.travelBytes;

		holder.appName.setText(appName);

		final Drawable iconDrawable = AppInfo.getIcon(context, packageName, false);
		if (iconDrawable != null) {
			holder.appIcon.setImageDrawable(iconDrawable);
		} else {
			ImageView iconView = holder.appIcon;
			AsyncImageLoader.ImageTaskCallbacks source = new AsyncImageLoader.ImageTaskCallbacks() {
				@Override
				public final Drawable decode(Object key) {
					String iconPackage = (String) key;
					return AppInfo.loadIcon(AppListAdapter.this.context, iconPackage);
				}

				@Override
				public final boolean matchesData(Object key, Object otherKey) {
					return ((String) key).equals((String) otherKey);
				}
			};
			// reuse a running load for the same package, otherwise cancel it and start a new one
			AsyncImageLoader.BitmapWorkerTask runningTask;
			boolean startLoad;
			if ((runningTask = AsyncImageLoader.getBitmapTask(iconView)) != null) {
				if (source.matchesData(packageName, AsyncImageLoader.BitmapWorkerTask.getData(runningTask))) {
					startLoad = false;
				} else {
					runningTask.cancel(true);
					startLoad = true;
				}
			} else {
				startLoad = true;
			}
			if (startLoad) {
				AsyncImageLoader.BitmapWorkerTask loadTask = new AsyncImageLoader.BitmapWorkerTask(iconView, source);
				// The placeholder holds the task, so getBitmapTask can find it when this view is
				// later reused for another package.
				iconView.setImageDrawable(new AsyncImageLoader.AsyncDrawable(iconView.getResources(), null, loadTask));
				loadTask.execute(packageName);
			}
		}

		// The progress indicator is hidden and the size shown, since the byte count is already
		// known here.
		holder.dataSizeProgress.setVisibility(View.GONE);
		holder.dataSize.setVisibility(View.VISIBLE);
		holder.dataSize.setText(ByteFormatter.formatBytes(data));
		return row;
	}
}

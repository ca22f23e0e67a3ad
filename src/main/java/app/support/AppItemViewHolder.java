/*
 * Holds one app-list row's views. Each view is looked up once by id from the row's root view, so
 * later binding can reuse the references.
 */
package app.support;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvevik.R;

public class AppItemViewHolder {
	public final TextView appName;
	public final ImageView appIcon;
	public final Switch appSwitch;
	public final TextView dataSize;
	public final ProgressBar dataSizeProgress;
	public final ProgressBar limitProgress;

	/**
	 * Each lookup is cast to its expected widget type, so a view of another type under one of
	 * these ids throws ClassCastException here.
	 */
	public AppItemViewHolder(View view) {
		this.appIcon = (ImageView) view.findViewById(R.id.iv_app);
		this.appName = (TextView) view.findViewById(R.id.tv_app);
		this.appSwitch = (Switch) view.findViewById(R.id.sw_app);
		this.dataSize = (TextView) view.findViewById(R.id.tv_datasize);
		this.dataSizeProgress = (ProgressBar) view.findViewById(R.id.pb_datasize);
		this.limitProgress = (ProgressBar) view.findViewById(R.id.pb_limit);
	}

}

/*
 * Shows one wizard page. newInstance puts the page key into the fragment arguments, and
 * onCreateView inflates the page layout and sets the title from the inherited item. For a
 * SimplePage it also fills in the page's image and body text.
 */
package app.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PageFragment extends WizardPageFragment {

	public static app.support.PageFragment newInstance(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);

		app.support.PageFragment f = new app.support.PageFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layout.fragment_page, container, false);
		TextView tv = (TextView)v.findViewById(android.R.id.title);
		// item must already be set when the view is created, because getTitle is called on it
		// without a null check.
		tv.setText(this.item.getTitle());
		
		if (this.item instanceof SimplePage) {
			int drawableId = ((SimplePage)this.item).getImageResId();
			// A resource id of 0 means there is none, so the layout's default image or text is
			// left as it is.
			if (drawableId != 0) {
				((ImageView)v.findViewById(AppResources.Id.image)).setImageResource(drawableId);
			}
			int extraText = ((SimplePage)this.item).getBodyResId();
			if (extraText != 0) {
				tv = (TextView)v.findViewById(AppResources.Id.text);
				tv.setText(extraText);
			}
		}
		
		return v;
	}
}

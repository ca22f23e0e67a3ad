/*
 * Supplies rows for a single-choice list. Each row is a platform single-choice CheckedTextView
 * showing a value in black and, when a subtext exists, a smaller green line under it, built from
 * HTML. Recycled rows keep a ViewHolder tag with the strings last shown, so the text is rebuilt
 * only when the row's content changes.
 */
package payment.lib;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Provides data and rendering for choicer list 
 * 
 *
 */
public class ChoiceAdapter extends BaseAdapter {
	private String[] values;
	private String[] subtexts;
	private LayoutInflater inflater;
	private Context context;
	
	public ChoiceAdapter(Context context, String[] values, String[] subtexts) {
		this.values = values;
		this.subtexts = subtexts;
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() { return values.length; }

	public Object getItem(int index) { return values[index]; }
	
	public long getItemId(int index) { return index; }
	
	/**
	 * Out-of-range indexes give null, so subtexts may be shorter than values; a row with no
	 * subtext uses the one-line form.
	 */
	private String valueAt(int index) { return index >= 0 && index < values.length ? values[index] : null; }
	private String subtextAt(int index) { return index >= 0 && index < subtexts.length ? subtexts[index] : null; } 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView tv;
		ViewHolder holder = null;
		
		// A recycled view without a tag was not set up by this adapter, so a fresh row is inflated
		// instead.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
			tv = (CheckedTextView) convertView;
		} else {
			tv = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			// Padding is given in dp and converted to pixels: 9dp at the sides and 6dp above and
			// below, with 18dp text.
			int horizontalPadding = ResourceManager.dpToPx(context, 9);
			int verticalPadding = ResourceManager.dpToPx(context, 6);
			tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			holder = new ViewHolder();
			tv.setTag(holder);
		}
		
		String value = valueAt(position);
		String subtext = subtextAt(position);
		
		// Compares against what the row last rendered, so scrolling back to an unchanged row skips
		// the HTML parse.
		if (!TextUtils.equals(value, holder.text) || !TextUtils.equals(subtext, holder.subtext)) {
			if (TextUtils.isEmpty(subtext)) 
				tv.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font>", value)));
			else
				tv.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font><br><small><font color='#006010'>%s</small></font>", value, subtext)));

			holder.text = value;
			holder.subtext = subtext;
		}
		
		return tv;
	}
	
	/**
	 * Holds the strings last rendered into a row, not view references; both are null for a new
	 * row, so its first bind always sets the text.
	 */
	public static class ViewHolder {
		public String text;
		public String subtext;
	}
	
}

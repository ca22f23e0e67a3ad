/*
 * Supplies option labels to a spinner and restyles each row from the base ArrayAdapter with white
 * text of size 15; only getView is overridden, so dropdown rows keep the layout given to
 * setDropDownViewResource.
 */
package payment.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class OptionAdapter extends ArrayAdapter<String> {

    final SelectPane pane;

    OptionAdapter(SelectPane pane, Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.pane = pane;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(Color.WHITE);
        view.setTextSize(15f);
        return view;
    }
}

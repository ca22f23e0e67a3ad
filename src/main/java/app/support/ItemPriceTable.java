/*
 * Builds a one-row, two-column table with an item name on the left and a price on the right. The
 * text sizes, fonts and colours come from UiStyle. refresh() later shortens one of the labels so
 * that both fit within the table's current width. Which label gets shortened depends on the
 * compact flag.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public final class ItemPriceTable {
    public TableLayout table;
    public TextView itemLabel;
    public TextView   priceLabel;
    private int itemPadding;
     public TableLayout layout;

    /**
     * When true, refresh shortens the price; when false, it shortens the item name.
     */
    private boolean compact = false;

    public ItemPriceTable(Context context, boolean _compact) {
        this(context);
        // Selects the mode in which priceLabel is the one that gets truncated.
        compact = true;
    }

    public ItemPriceTable(Context context) {
        table = new TableLayout(context);
        // Neither column stretches or shrinks, so the widths come only from the labels and from
        // truncateTo.
        table.setColumnShrinkable(0, false);
        table.setColumnStretchable(0, false);
        table.setColumnStretchable(1, false);
        table.setColumnShrinkable(1, false);
        TableRow row = new TableRow(context);
        table.addView(row);

        itemLabel = new TextView(context);
        itemLabel.setTextColor(UiStyle.labelTextColor);
        itemLabel.setText("Item");

        itemLabel.setSingleLine(true);
        itemLabel.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        itemLabel.setTextSize(18);
        itemLabel.setTextColor(UiStyle.labelTextColor);

        itemLabel.setTypeface(UiStyle.labelTypeface);
        row.addView(itemLabel);
        LayoutUtil.setLayoutGravityAndWeight(itemLabel, Gravity.CENTER_VERTICAL, 1.0F);
        // This is the same 10dip that is set as the item label's margin below, converted to pixels
        // so truncateTo can subtract it from the width.
        itemPadding = LayoutUtil.dipToPixels("10dip", context);
        LayoutUtil.setMargins(itemLabel, null, null, "10dip", null);

        priceLabel = new TextView(context);
        priceLabel.setTextSize(18);
        priceLabel.setTypeface(UiStyle.amountTypeface);
        priceLabel.setText("$0.00");
        priceLabel.setSingleLine(true);

        priceLabel.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        priceLabel.setTextColor(UiStyle.amountTextColor);
        row.addView(priceLabel);
        LayoutUtil.setLayoutGravityAndWeight(priceLabel, Gravity.RIGHT, 1.0F);

        // layout points to the same TableLayout as table, not to a copy.
        layout = table;
    }

    // Shrinks target to the width left beside the measured text and ellipsizes it.
    private void truncateTo(TextView measured, TextView target) {
        float width = measured.getPaint().measureText(measured.getText().toString());
        // For example, a 400 px table, 150 px of measured text and 20 px of padding leave 230 px
        // for the target. The width is only meaningful after the table has been laid out.
        int available = table.getWidth() - (int) width - itemPadding;
        // Cuts the target's text to fit the available pixels, with an ellipsis at the end.
        CharSequence txt = TextUtils.ellipsize(target.getText(), target.getPaint(), available, TextUtils.TruncateAt.END);
        target.setWidth(available);
        target.setText(txt);
    }

    public final void refresh() {
        // In compact mode the item text keeps its full width and the price is cut.
        if (compact)
            truncateTo(itemLabel, priceLabel);
        else
            truncateTo(priceLabel, itemLabel);
    }
}

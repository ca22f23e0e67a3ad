package app.support;

/**
 * Lets form items report a changed item or ask for a refresh.
 */
public interface ItemListener {
    void onItemChanged(FormItem formItem);

    void onRefresh();
}

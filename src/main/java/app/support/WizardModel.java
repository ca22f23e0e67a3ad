package app.support;

import android.content.Context;

import java.util.ArrayList;

/**
 * The pages of a wizard. The pages report their changes to the model, which passes them on to the
 * listeners registered with it.
 */
public abstract class WizardModel implements ItemListener {

    protected final Context context;
    private final ArrayList<ItemListener> listeners = new ArrayList<>();
    private WizardPageList pages;

    public WizardModel(Context context) {
        this.context = context;
    }

    protected abstract WizardPageList createPages();

    /**
     * Whether a summary step follows the pages.
     */
    public boolean hasReviewStep() {
        return false;
    }

    /**
     * The pages, created on first use.
     */
    public WizardPageList getPages() {
        if (pages == null) {
            pages = createPages();
        }
        return pages;
    }

    public FormItem findByKey(String key) {
        for (FormItem page : getPages()) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }

    public void registerListener(ItemListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onItemChanged(FormItem formItem) {
        for (ItemListener listener : listeners) {
            listener.onItemChanged(formItem);
        }
    }

    @Override
    public void onRefresh() {
        for (ItemListener listener : listeners) {
            listener.onRefresh();
        }
    }
}

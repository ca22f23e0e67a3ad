/*
 * Gives fragments two things. First, a menu that is enabled and inflated only when getMenuResId is
 * non-zero. Second, a bind to DataUsageService on every resume, which calls three hooks in a fixed
 * order. Subclasses override getMenuResource (or getMenuResId) and whichever hooks they need,
 * since all of them do nothing by default.
 */
package app.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import com.pixplicity.dinolib.app.DataUsageService;

/**
 * Base of the app's fragments: an optional options menu, and hooks that run with the usage
 * service each time the fragment resumes.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(getMenuResId() != 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getMenuResId() != 0) {
            inflater.inflate(getMenuResId(), menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        DataUsageService.bind(new DataUsageService.UsageCallback() {
            @Override
            public void onReady(DataUsageService service) {
                // The service may answer after the fragment is detached; isAdded skips the hooks
                // in that case.
                if (isAdded()) {
                    // The hooks are always called in this order, on every resume, not only the
                    // first.
                    onUsageServiceReady(service);
                    onActiveChanged(service);
                    onDataUsageChanged(service);
                }
            }
        });
    }

    /**
     * @return the options menu resource, or 0 for no menu
     */
    protected int getMenuResId() {
        // Delegates to getMenuResource, so overriding either method changes the menu.
        return getMenuResource();
    }

    protected int getMenuResource() {
        return 0;
    }

    public void onUsageServiceReady(DataUsageService service) {
    }

    public void onActiveChanged(DataUsageService service) {
    }

    public void onDataUsageChanged(DataUsageService service) {
    }
}

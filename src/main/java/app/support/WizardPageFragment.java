package app.support;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the fragments that show a wizard page. The page is found again from the key in the
 * arguments, through the hosting activity's {@link PageFactory}.
 */
public class WizardPageFragment extends Fragment {

    protected FormItem item;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        item = ((PageFactory) activity).createPage(getArguments().getString("key"));
    }
}

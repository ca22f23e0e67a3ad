/*
 * Shows a ChoicePage as a single-choice list and writes the user's pick back into the page.
 * onCreate copies the page's items into choices. onCreateView inflates the layout and posts the
 * restoring of the checked row. onSelectionChanged stores the picked item and refreshes the page.
 */
package app.support;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a {@link ChoicePage}: its choices as a list of which one can be checked, the checked one
 * kept in the page's bundle under "_".
 */
public final class ChoiceFragment extends ItemFragment {

    public static ChoiceFragment newInstance(String key) {
        Bundle bundle = new Bundle();
        // The key is stored in the arguments, so it is kept when the fragment is recreated.
        bundle.putString("key", key);
        ChoiceFragment fragment = new ChoiceFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getChoiceMode() {
        return ListView.CHOICE_MODE_SINGLE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if item is not a ChoicePage. choices is filled here, before any view or
        // selection callback reads it.
        ChoicePage page = (ChoicePage) item;
        choices = new ArrayList<>();
        for (int i = 0; i < page.getItemCount(); ++i) {
            choices.add(page.getItem(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.fragment_page_list, container, false);
        ((TextView) view.findViewById(android.R.id.title)).setText(item.getTitle());
        // The list view is set up in onViewCreated, after this returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // indexOf gives -1 when no value is stored or the stored value is not among the
                // choices. In that case no row is checked.
                int checked = choices.indexOf(item.getBundle().getString("_"));
                if (checked >= 0) {
                    listView.setItemChecked(checked, true);
                }
            }
        });
        return view;
    }

    @Override
    public void onSelectionChanged(int position) {
        ((ChoicePage) item).setValue(choices.get(position));
        item.refresh();
    }
}

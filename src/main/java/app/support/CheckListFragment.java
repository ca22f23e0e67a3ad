package app.support;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This class shows a field in list form
 */
public final class CheckListFragment extends ItemFragment {

    //---------------------------------------------------
    // Construct an item with a list of choices
    //---------------------------------------------------

    /**
     * Create an item from a key
     */
    public static CheckListFragment newInstance(String key) {
        // The key goes into the arguments so a recreated fragment can find its item again.
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        CheckListFragment fragment = new CheckListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //---------------------------------------------------
    // Override Fragment methods
    //---------------------------------------------------

    /**
     * Supply the choices we want to display
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the item is not a StringListItem.
        super.onCreate(savedInstanceState);

        // Convert to specific type
        StringListItem list = (StringListItem) item;

        // Add the choices
        choices = new ArrayList<>();
        // The choices are copied once here; choices added to the item later do not appear.
        for (int i = 0; i < list.getItemCount(); ++i) {
            choices.add(list.getItem(i));
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     *                 any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     *                 UI should be attached to.  The fragment should not add the view itself,
     *                 but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                 from a previous saved state
     * @return  the ListFragment view
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view
        View view = inflater.inflate(AppResources.Layout.fragment_page_list, container, false);

        // Update the title text
        TextView titleText = (TextView) view.findViewById(android.R.id.title);
        titleText.setText(item.getTitle());

        // Mark the selected items as selected
        Handler guiThread = new Handler();
        // Posted so that it runs after this method returns and the list view has been set up.
        // Checking positions at this point would be too early.
        guiThread.post(new Runnable() {
            @Override
            public final void run() {
                // The stored list may be missing or empty, and in that case nothing is checked.
                ArrayList<String> list = item.getBundle().getStringArrayList("_");
                if (list != null && list.size() != 0) {
                    // A set gives fast lookups; duplicate stored values collapse into one entry.
                    Set<String> items = new HashSet<>(list);
                    for (int i = 0; i < choices.size(); ++i) {
                        if (items.contains(choices.get(i))) {
                            // This assumes that adapter positions follow the same order as
                            // choices.
                            listView.setItemChecked(i, true);
                        }
                    }
                }
            }
        });

        // All done
        return view;
    }

    /**
     * Called when the selection changes
     */
    @Override
    public final void onSelectionChanged(int position) {

        // Update the item
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // The result follows ascending position order, not the order in which items were tapped.
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < checked.size(); ++i) {
            // The sparse array also keeps unchecked positions as false, so those are skipped.
            if (checked.valueAt(i)) {
                list.add(listView.getAdapter().getItem(checked.keyAt(i)).toString());
            }
        }
        // This replaces the whole stored list. When nothing is checked, an empty list is stored
        // rather than null.
        item.getBundle().putStringArrayList("_", list);

        // Update the page
        item.refresh();
    }
}

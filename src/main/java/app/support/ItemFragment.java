/*
 * A wizard page fragment that, once its view exists, finds the list, sets its choice mode and
 * fills it with the choices. Each item click is forwarded as a position to onSelectionChanged. The
 * row layout follows the choice mode: single-choice rows when the mode is single, otherwise
 * multiple-choice rows.
 */
package app.support;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A page fragment that lists its page's choices in the layout's android.R.id.list. Subclasses fill
 * {@link #choices} before the view is created, and store the selection in onSelectionChanged.
 */
public abstract class ItemFragment extends WizardPageFragment {

    /**
     * Must be non-null by onViewCreated. The adapter is given this same list object, so later
     * changes to it show only after the adapter is notified.
     */
    protected ArrayList<String> choices;
    protected ListView listView;

    /**
     * Several choices can be checked unless a subclass allows only one.
     */
    protected int getChoiceMode() {
        return ListView.CHOICE_MODE_MULTIPLE;
    }

    public abstract void onSelectionChanged(int position);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain a ListView with id android.R.id.list; otherwise the next call
        // throws a NullPointerException.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(getChoiceMode());
        // getChoiceMode is called twice, so an override has to return the same value both times
        // for the row layout to match the mode.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                getChoiceMode() == ListView.CHOICE_MODE_SINGLE
                        ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_multiple_choice,
                android.R.id.text1, choices));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only the position is passed on. The checked state can be read in
                // onSelectionChanged, for example through listView.getCheckedItemPositions.
                onSelectionChanged(position);
            }
        });
    }
}

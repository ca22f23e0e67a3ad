package app.support;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * This fragment represents a customer info page
 */
public final class CustomerInfoFragment extends WizardPageFragment {

    //---------------------------------------------------
    // Local variables
    //---------------------------------------------------

    // Text fields
    private TextView nameView;
    private TextView emailView;

    //---------------------------------------------------
    // Construct a page fragment
    //---------------------------------------------------

    /**
     * Create the fragment using arguments
     */
    public static CustomerInfoFragment newInstance(String key) {
        // The key goes into the arguments so a recreated fragment still knows which item it shows.
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        CustomerInfoFragment fragment = new CustomerInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //---------------------------------------------------
    // Override fragment methods
    //---------------------------------------------------

    /**
     * Called to have the fragment instantiate its user interface view
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view
        View view = inflater.inflate(AppResources.Layout.fragment_page_customer_info, container, false);

        // Update the title text
        TextView text = (TextView) view.findViewById(android.R.id.title);
        // The inherited item must already be set when the view is created.
        text.setText(item.getTitle());

        this.nameView = (TextView) view.findViewById(AppResources.Id.your_name);
        // A missing value reads as null, and the field then shows empty.
        nameView.setText(item.getBundle().getString("name"));

        this.emailView = (TextView) view.findViewById(AppResources.Id.your_email);
        emailView.setText(item.getBundle().getString("email"));

        return view;
    }

    /**
     * Called immediately after onCreateView
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached only after both fields were filled in onCreateView. Filling them
        // with the stored values therefore writes nothing back and does not refresh.
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Every edit overwrites the stored value and refreshes the item.
                item.getBundle().putString("name", s != null? s.toString() : null);
                item.refresh();
            }
        });

        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // The email is kept in the same bundle as the name, under its own key.
                item.getBundle().putString("email", s != null? s.toString() : null);
                item.refresh();
            }
        });

    }

    /**
     * Called when the visibility of the fragment's menu changes
     *
     * @param menuVisible whether the menu is visible
     */
    @Override
    public final void setMenuVisibility(boolean menuVisible) {
        // This can be called before onCreateView has run, which is why the setup check on nameView
        // is needed.
        super.setMenuVisibility(menuVisible);

        // Did we finish our setup
        if (nameView != null) {
            // InputMethodManager is responsible for managing input methods
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hide the input method
            if (!menuVisible) {
                // Only hiding is handled; when the menu becomes visible the keyboard is left as it
                // is.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}

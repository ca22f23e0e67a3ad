/*
 * Builds and drives a settings panel for roaming data use: switches for domestic and abroad
 * monitoring, a billing-period start day, monthly and travel data limits, and a data tariff for
 * the current mcc. onCreateView inflates the layout, fills the spinners and restores each control
 * from the "preferences" SharedPreferences file. It then attaches listeners that write changes
 * back to that file and, for limits, hand the DataUsageService a callback that reloads and
 * rechecks them. Spinner listeners are attached only in a posted runnable, after the saved
 * selections are set, and the period and limit listeners ignore callbacks while their spinner is
 * not shown. The tariff is kept both as the "mb_tariff" preference and as a row keyed by mcc in
 * the data usage store. A home-mcc check loads it at creation and again on each connection-state
 * event, and refresh hides or wires the upgrade button depending on premium status.
 */
package app.support;

import static android.content.Context.MODE_PRIVATE;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pelvevik.DinoApp;
import com.pelvevik.R;
import com.pelvevik.activities.AboutActivity;
import com.pelvevik.activities.AppListActivity;
import com.pelvevik.activities.HelpActivity;
import com.pelvevik.receivers.ConnectivityStateChangeReceiver;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import support.BillingResult;
import support.Purchase;
import support.Sku;
import support.Toaster;

/**
 * View fields are only assigned in onCreateView; the listeners, refresh and both onEvent handlers
 * read them, so none of these may run before onCreateView has returned.
 */
public class RoamingSettingsFragment extends NavDrawerFragment {

    private final boolean pendingInit = false;

    private TextView statusText;
    private Switch roamingAutoSwitch;
    private Switch domesticSwitch;
    Spinner periodStartSpinner;
    Spinner monthlyLimitSpinner;
    Spinner travelLimitSpinner;
    EditText costEdit;
    Spinner costUnitSpinner;
    private ImageButton roamingIcon;
    private Button upgradeButton;
    private Button helpButton;
    private Button aboutButton;
    private TextView versionText;
    /**
     * Starts false, so the first home-mcc check in each fragment instance always runs. Once true,
     * later checks return early unless the stored home_mcc is nonzero and differs from the current
     * mcc.
     */
    boolean homeMccChecked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited contentContainer field, which is also what this method returns.
        contentContainer = (ViewGroup) inflater.inflate(R.layout.in_left_drawer, container, false);
        statusText = (TextView) contentContainer.findViewById(R.id.tv_text_roaming);
        roamingIcon = (ImageButton) contentContainer.findViewById(R.id.ib_icon_roaming);
        upgradeButton = (Button) contentContainer.findViewById(R.id.bt_upgrade);
        helpButton = (Button) contentContainer.findViewById(R.id.bt_help);
        aboutButton = (Button) contentContainer.findViewById(R.id.bt_about);
        versionText = (TextView) contentContainer.findViewById(R.id.tv_version);
        periodStartSpinner = (Spinner) contentContainer.findViewById(R.id.sp_spinner_billing_start);
        domesticSwitch = (Switch) contentContainer.findViewById(R.id.sw_enable_domestic);
        roamingAutoSwitch = (Switch) contentContainer.findViewById(R.id.sw_switch_roaming_auto);
        // Each switch commits its own boolean and only then broadcasts the SW_CHANGE action, so
        // the value is already written when the broadcast goes out; the two listeners differ only
        // in the key.
        domesticSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled_domestic", isChecked).commit();
                Intent swChangeIntent = new Intent();
                swChangeIntent.setAction("com.pelvevik.intent.action.SW_CHANGE");
                getActivity().sendBroadcast(swChangeIntent);
            }
        });
        roamingAutoSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("enabled_abroad", isChecked).commit();
                Intent swChangeIntent = new Intent();
                swChangeIntent.setAction("com.pelvevik.intent.action.SW_CHANGE");
                getActivity().sendBroadcast(swChangeIntent);
            }
        });
        // With nothing stored, domestic defaults to off and abroad to on. The listeners above are
        // already attached, so a call here that changes the checked state also runs them.
        domesticSwitch.setChecked(DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled_domestic", false));
        roamingAutoSwitch.setChecked(DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("enabled_abroad", true));
        monthlyLimitSpinner = (Spinner) contentContainer.findViewById(R.id.sp_limit_monthly);
        travelLimitSpinner = (Spinner) contentContainer.findViewById(R.id.sp_limit_travel);
        // Both limit spinners use this order: position 0 is no limit, 1 is custom, 2 onward are
        // presets. limitToPosition and the limit listeners depend on it.
        List<String> limits = new ArrayList<String>();
        limits.add(getString(R.string.no_limit));
        limits.add(getString(R.string.custom));
        // l counts kilobytes and doubles from 512 up to 4 × 1024 × 1024 kB (4 GB), adding 14
        // presets at positions 2 to 15: 512 kB, 1 MB, 2 MB … 512 MB, 1 GB, 2 GB, 4 GB. Each label
        // uses the largest unit that keeps the number whole, e.g. l = 2048 gives 2048 / 1024 = "2
        // MB".
        long l = 512l;
        while (l <= ((long) 4 * 1024 * 1024)) {
            if (l < 1024) {
                limits.add(l + " kB");
            } else if (l < 1024 * 1024) {
                limits.add(l / 1024 + " MB");
            } else {
                limits.add(l / (1024 * 1024) + " GB");
            }
            l *= 2;
        }
        // The ordinal endings are read once here and reused for all 28 days instead of being
        // fetched inside the loop.
        String ordinal1 = getString(R.string.ordinal_1);
        String ordinal2 = getString(R.string.ordinal_2);
        String ordinal3 = getString(R.string.ordinal_3);
        String ordinal11 = getString(R.string.ordinal_11);
        String ordinal12 = getString(R.string.ordinal_12);
        String ordinal13 = getString(R.string.ordinal_13);
        String ordinalx1 = getString(R.string.ordinal_x1);
        String ordinalx2 = getString(R.string.ordinal_x2);
        String ordinalx3 = getString(R.string.ordinal_x3);
        String ordinalxx = getString(R.string.ordinal_xx);
        List<String> periods = new ArrayList<String>();
        // Only days 1 to 28 are offered, days every month has; spinner position p stands for day p
        // + 1.
        for (int i = 1; i <= 28; i++) {
            String ordinal = "";
            // Exact matches come first so 11, 12 and 13 get their own endings; the i % 10 rule
            // alone would give 11 the same ending as 1. Trace: 21 misses this switch and 21 % 10 =
            // 1 picks ordinal_x1; 14 misses both and falls back to ordinal_xx.
            switch (i) {
                case 1:
                    ordinal = ordinal1;
                    break;
                case 2:
                    ordinal = ordinal2;
                    break;
                case 3:
                    ordinal = ordinal3;
                    break;
                case 11:
                    ordinal = ordinal11;
                    break;
                case 12:
                    ordinal = ordinal12;
                    break;
                case 13:
                    ordinal = ordinal13;
                    break;
            }
            if (ordinal.length() == 0) {
                switch (i % 10) {
                    case 1:
                        ordinal = ordinalx1;
                        break;
                    case 2:
                        ordinal = ordinalx2;
                        break;
                    case 3:
                        ordinal = ordinalx3;
                        break;
                }
                if (ordinal.length() == 0) {
                    ordinal = ordinalxx;
                }
            }
            // day_of_month receives the day number and its ending as its two arguments, formatted
            // in the default locale.
            periods.add(String.format(Locale.getDefault(), getString(R.string.day_of_month), i, ordinal));
        }
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, periods);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodStartSpinner.setAdapter(periodAdapter);
        // Stored as a spinner position, not a day number; the default 0 selects day 1.
        int periodStartPosition = DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getInt("period_start", 0);
        periodStartSpinner.setSelection(periodStartPosition);

        ArrayAdapter<String> monthlyAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, limits);
        // The travel adapter gets its own copy of the list because an ArrayAdapter built from a
        // List edits that list in place; with one shared list, replacing the custom label in one
        // spinner would change the other.
        ArrayAdapter<String> travelAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>(limits));
        monthlyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        travelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // -1 is the stored value for no limit and also the default, so an unset limit maps to
        // position 0.
        long monthly_limit = DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getLong("monthly_limit", -1l);
        long travel_limit = DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).getLong("travel_limit", -1l);
        monthlyLimitSpinner.setAdapter(monthlyAdapter);
        monthlyLimitSpinner.setSelection(limitToPosition(monthly_limit));
        // A stored limit that matches no preset lands on position 1, whose generic label is
        // replaced by custom_1d filled with the formatted byte count, so the spinner shows the
        // actual custom value.
        if (monthlyLimitSpinner.getSelectedItemPosition() == 1) {
            String customLabel = String.format(Locale.getDefault(), getString(R.string.custom_1d), ByteFormatter.format(monthly_limit));
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) monthlyLimitSpinner.getAdapter();
            adapter.remove(adapter.getItem(1));
            adapter.insert(customLabel, 1);
        }
        travelLimitSpinner.setAdapter(travelAdapter);
        travelLimitSpinner.setSelection(limitToPosition(travel_limit));
        // Same relabeling for the travel spinner; this branch also selects position 1 again after
        // the item is replaced.
        if (travelLimitSpinner.getSelectedItemPosition() == 1) {
            String customLabel = String.format(Locale.getDefault(), getString(R.string.custom_1d), ByteFormatter.format(travel_limit));
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) travelLimitSpinner.getAdapter();
            adapter.remove(adapter.getItem(1));
            adapter.insert(customLabel, 1);
            travelLimitSpinner.setSelection(1);
        }
        // Shows "v", the versionName, then the versionCode in parentheses. If the package lookup
        // fails the exception is dropped and the layout's own text stays.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            int code = pInfo.versionCode;
            versionText.setText("v" + version + "(" + code + ")");
        } catch (PackageManager.NameNotFoundException e) {
        }
        costEdit = (EditText) contentContainer.findViewById(R.id.et_cost);
        costUnitSpinner = (Spinner) contentContainer.findViewById(R.id.sp_spinner_cost_tot);
        ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.transfer_unit, android.R.layout.simple_spinner_item);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        costUnitSpinner.setAdapter(unitAdapter);
        // Input goes through DecimalDigitsFilter(2); the hint is the Currency of ByteFormatter's
        // currency format, whose toString() gives the currency code.
        costEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(2)});
        costEdit.setHint(ByteFormatter.currencyFormat().getCurrency().toString());
        // The unit spinner starts disabled and is enabled only once a tariff exists, either loaded
        // by the home-mcc check below or entered in costEdit; show_currency only restores which
        // item is selected.
        costUnitSpinner.setEnabled(false);
        if (DinoApp.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("show_currency", false)) {
            costUnitSpinner.setSelection(1);
        }
        // Shows the app's current ConnectionState longLabel in a dialog. The OK listener is empty
        // because an AlertDialog button closes the dialog on its own.
        roamingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DinoApp.ConnectionState cState = ((DinoApp) DinoApp.getInstance()).getConnectionState();
                // Show connection state
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.roaming_status)
                        .setMessage(cState.longLabel)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show help activity
                Intent infoIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(infoIntent);
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show about activity
                Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                startActivity(aboutIntent);
            }
        });
        // Acts only on the IME Done action; any other action falls through and returns false.
        costEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Parsing is two-step because the field may hold plain typed digits or text
                    // written back through nf.format below, which Float.parseFloat can reject. If
                    // both parses fail, result stays 0 and the tariff is cleared as if the field
                    // were empty.
                    NumberFormat nf = ByteFormatter.currencyFormat();
                    float result = 0.0f;
                    String text = costEdit.getText().toString();
                    if (text != null && text.length() > 0) {
                        try {
                            result = Float.parseFloat(text);
                        } catch (NumberFormatException e) {
                            try {
                                result = nf.parse(text).floatValue();
                            } catch (ParseException e1) {
                                Log.w(RoamingSettingsFragment.this.getClass().getSimpleName(), "Could not parse currency for " + text, e);
                            }
                        }
                    }
                    // The tariff is stored against the mcc ByteFormatter reports now, so it
                    // belongs to the network the device is on at save time.
                    int mcc = ByteFormatter.currentMcc();
                    // A positive result is saved; zero, negative or unparseable input clears the
                    // tariff for this mcc instead.
                    if (result > 0) {
                        int selectedItem = costUnitSpinner.getSelectedItemPosition();
                        // Unit spinner position 0 is stored as "MB", any other position as "kB".
                        String unit = (selectedItem == 0) ? "MB" : "kB";
                        DataUsageStore dus = DinoApp.getInstance().dataUsageStore;
                        ContentValues cv = new ContentValues();
                        cv.put("mcc", mcc);
                        cv.put("tariff", result);
                        cv.put("unit", unit);
                        String[] projection = {"mcc"};
                        String selection = "mcc = ?";
                        String[] selectionArgs = {"" + mcc};
                        // Querying first and then choosing update or insert means saving again for
                        // the same mcc rewrites its row instead of adding a second one. The cursor
                        // is only used for its count and is closed straight away.
                        Cursor tcs = dus.database.query(UsageContract.CONTENT_URI, projection, selection, selectionArgs, null);
                        boolean exists = tcs.getCount() != 0;
                        tcs.close();
                        if (exists) {
                            String where = "mcc = ?";
                            String[] whereArgs = {"" + mcc};
                            long updated = dus.database.update(UsageContract.CONTENT_URI, cv, where, whereArgs);
                        } else {
                            dus.database.insert(UsageContract.CONTENT_URI, cv);
                        }
                        // The same value is also kept in the "mb_tariff" preference, and the field
                        // is rewritten through the currency format, which is why the parse above
                        // falls back to nf.
                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putFloat("mb_tariff", result).commit();
                        costEdit.setText(nf.format(result));
                        costUnitSpinner.setEnabled(true);
                    } else {
                        // Clearing removes the preference, empties the field, deletes this mcc's
                        // row, resets the unit spinner to position 0 and disables it, the same
                        // state used when no tariff is loaded.
                        DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().remove("mb_tariff").commit();
                        costEdit.setText(null);
                        DataUsageStore dus = DinoApp.getInstance().dataUsageStore;
                        String where = "mcc = ?";
                        String[] whereArgs = {"" + mcc};
                        dus.database.delete(UsageContract.CONTENT_URI, where, whereArgs);
                        costUnitSpinner.setSelection(0);
                        costUnitSpinner.setEnabled(false);
                    }
                    // handled is never set to true, so this block always runs and the listener
                    // returns false, letting the view's default Done handling proceed too.
                    // clearFocus() here also fires the focus listener below, which parses and
                    // saves the same text a second time.
                    if (!handled) {
                        costEdit.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(costEdit.getWindowToken(), 0);
                        EventBus2.getInstance().post(new Messages.NoopEvent());
                    }
                    // A NoopEvent follows each Done save; a TimeoutEvent is posted on every Done
                    // action, whether the tariff was saved or cleared.
                    EventBus2.getInstance().post(new Messages.TimeoutEvent());
                }
                return handled;
            }
        });
        // Runs on both gaining and losing focus and repeats the Done handler's parse-and-save, so
        // the tariff is saved or cleared from whatever the field holds at that moment; an empty
        // field when focus arrives deletes the row for the current mcc.
        costEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                NumberFormat nf = ByteFormatter.currencyFormat();
                float result = 0.0f;
                String text = costEdit.getText().toString();
                if (text != null && text.length() > 0) {
                    try {
                        result = Float.parseFloat(text);
                    } catch (NumberFormatException e) {
                        try {
                            result = nf.parse(text).floatValue();
                        } catch (ParseException e1) {
                            Log.w(RoamingSettingsFragment.this.getClass().getSimpleName(), "Could not parse currency for " + text, e);
                        }
                    }
                }
                int mcc = ByteFormatter.currentMcc();
                if (result > 0) {
                    int selectedItem = costUnitSpinner.getSelectedItemPosition();
                    String unit = (selectedItem == 0) ? "MB" : "kB";
                    DataUsageStore dus = DinoApp.getInstance().dataUsageStore;
                    ContentValues cv = new ContentValues();
                    cv.put("mcc", mcc);
                    cv.put("tariff", result);
                    cv.put("unit", unit);
                    String[] projection = {"mcc"};
                    String selection = "mcc = ?";
                    String[] selectionArgs = {"" + mcc};
                    Cursor tcs = dus.database.query(UsageContract.CONTENT_URI, projection, selection, selectionArgs, null);
                    boolean exists = tcs.getCount() != 0;
                    tcs.close();
                    if (exists) {
                        String where = "mcc = ?";
                        String[] whereArgs = {"" + mcc};
                        long updated = dus.database.update(UsageContract.CONTENT_URI, cv, where, whereArgs);
                    } else {
                        dus.database.insert(UsageContract.CONTENT_URI, cv);
                    }
                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putFloat("mb_tariff", result).commit();
                    costEdit.setText(nf.format(result));
                    costUnitSpinner.setEnabled(true);
                } else {
                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().remove("mb_tariff").commit();
                    costEdit.setText(null);
                    DataUsageStore dus = DinoApp.getInstance().dataUsageStore;
                    String where = "mcc = ?";
                    String[] whereArgs = {"" + mcc};
                    dus.database.delete(UsageContract.CONTENT_URI, where, whereArgs);
                    costUnitSpinner.setSelection(0);
                    costUnitSpinner.setEnabled(false);
                }
                // Only on losing focus is focus cleared, the keyboard hidden and a NoopEvent
                // posted; the TimeoutEvent below is posted on every focus change.
                if (!hasFocus) {
                    costEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(costEdit.getWindowToken(), 0);
                    EventBus2.getInstance().post(new Messages.NoopEvent());
                }
                EventBus2.getInstance().post(new Messages.TimeoutEvent());
            }
        });

        {
            // the spinner listeners are attached in a posted runnable, after the selections made above
            periodStartSpinner.post(new Runnable() {

                @Override
                public void run() {
                    // isShown() is false while the spinner or an ancestor is not visible; such
                    // callbacks are dropped, so only selections made while the panel is on screen
                    // are stored.
                    periodStartSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!periodStartSpinner.isShown()) {
                                return;
                            }
                            // Saves the position (day minus one) and posts a StopEvent.
                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putInt("period_start", position).commit();
                            EventBus2.getInstance().post(new Messages.StopEvent());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                    });

                    costUnitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // show_currency is written only when ByteFormatter reports a nonzero
                            // mcc: position 0 stores false, any other position true. The
                            // TimeoutEvent is posted either way.
                            if (ByteFormatter.currentMcc() != 0) {
                                int selectedItem = costUnitSpinner.getSelectedItemPosition();
                                if (selectedItem == 0) {
                                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("show_currency", false).commit();
                                } else {
                                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("show_currency", true).commit();
                                }
                                EventBus2.getInstance().post(new Messages.NoopEvent());
                            }
                            EventBus2.getInstance().post(new Messages.TimeoutEvent());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                    });

                    monthlyLimitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        // Initialised when the listener is attached, so a first dialog cancel
                        // returns to the restored selection. It holds the last position applied
                        // here or seen while hidden; a custom choice returns before updating it,
                        // so a later cancel goes back to the last preset or no-limit position.
                        private int lastPosition = monthlyLimitSpinner.getSelectedItemPosition();
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // While hidden the selection is only recorded, so selections restored
                            // or set from code are not written as a limit.
                            if (!monthlyLimitSpinner.isShown()) {
                                lastPosition = monthlyLimitSpinner.getSelectedItemPosition();
                                return;
                            }
                            // type is fixed at 0 in this listener, so the threads below only write
                            // monthly_limit; their type == 1 branches are not taken here.
                            final int type = 0;
                            if (position == 0) {
                                final long limit = -1;
                                // The preference commit and the service update run on a new
                                // thread. Once the DataUsageService is ready, the callback clears
                                // limitReached and then calls loadLimits and checkLimits in that
                                // order, after the new limit has been committed.
                                new Thread() {
                                    public void run() {
                                        if (type == 0) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("monthly_limit", limit).commit();
                                        } else if (type == 1) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("travel_limit", limit).commit();
                                        }
                                        DataUsageService.runWhenReady(new DataUsageService.UsageCallback() {
                                            @Override
                                            public void onReady(DataUsageService service) {
                                                service.limitReached = false;
                                                service.loadLimits();
                                                service.checkLimits();
                                            }
                                        });
                                    }
                                }.start();
                            } else if (position == 1) {
                                // Position 1 opens a dialog asking for a value and a kB or MB
                                // unit. The spinner stays on position 1 while it is open; cancel,
                                // or OK with an empty field, selects the earlier position again,
                                // which runs this listener once more and re-saves that position's
                                // limit.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                View layout = inflater.inflate(R.layout.dialog_custom_limit, null, false);
                                final Spinner spinner = (Spinner) layout.findViewById(R.id.sp_unit);
                                final EditText editText = (EditText) layout.findViewById(R.id.et_value);
                                spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{"kB", "MB"}));
                                builder.setView(layout);
                                final Spinner finalLimitSpinner = (Spinner) parent;
                                // Copied into a final local so both dialog buttons use the
                                // position held when the dialog opened.
                                final int finalLastPosition = lastPosition;
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finalLimitSpinner.setSelection(finalLastPosition);
                                    }
                                });
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (editText.getText().length() == 0) {
                                            finalLimitSpinner.setSelection(finalLastPosition);
                                            return;
                                        }
                                        // Converts to bytes: unit 0 is kB (× 1024), unit 1 is MB
                                        // (× 1024 × 1024). E.g. 300 MB gives 300 × 1,048,576 =
                                        // 314,572,800 bytes. The 1024L factor makes the product a
                                        // long, so large MB values don't overflow int arithmetic.
                                        int enteredValue = Integer.parseInt(editText.getText().toString());
                                        int unitPosition = spinner.getSelectedItemPosition();
                                        long actualValue;
                                        if (unitPosition == 0) {
                                            actualValue = enteredValue * 1024L;
                                        } else {
                                            actualValue = enteredValue * 1024L * 1024;
                                        }
                                        // Item 1 is relabeled with the entered amount, e.g.
                                        // custom_1d filled with ByteFormatter.format(314572800),
                                        // so the spinner shows the value just saved.
                                        String customLabel = String.format(Locale.getDefault(), getString(R.string.custom_1d), ByteFormatter.format(actualValue));
                                        ArrayAdapter<String> adapter = (ArrayAdapter<String>) finalLimitSpinner.getAdapter();
                                        adapter.remove(adapter.getItem(1));
                                        adapter.insert(customLabel, 1);
                                        // type is derived from the spinner that opened the dialog,
                                        // so the same code picks travel_limit when run from the
                                        // travel spinner.
                                        final int type = finalLimitSpinner.equals(monthlyLimitSpinner) ? 0 : 1;
                                        final long limit = actualValue;
                                        new Thread() {
                                            public void run() {
                                                if (type == 0) {
                                                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("monthly_limit", limit).commit();
                                                } else if (type == 1) {
                                                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("travel_limit", limit).commit();
                                                }
                                                DataUsageService.runWhenReady(new DataUsageService.UsageCallback() {
                                                    @Override
                                                    public void onReady(DataUsageService service) {
                                                        service.limitReached = false;
                                                        service.loadLimits();
                                                        service.checkLimits();
                                                    }
                                                });
                                            }
                                        }.start();
                                    }
                                });
                                builder.setTitle(R.string.enter_the_limit_value);
                                builder.show();
                                // Returns before the label reset and lastPosition update below:
                                // the limit is saved only if OK is pressed, and item 1 keeps its
                                // current label until then.
                                return;
                            } else {
                                // A preset at position p (2 to 15) is 2 << (p + 16) bytes, the
                                // inverse of limitToPosition. E.g. p = 3: 2 << 19 = 2^20 = 1 MB; p
                                // = 10: 2 << 26 = 2^27 = 128 MB; p = 15: 2 << 31 = 2^32 = 4 GB.
                                final int shift = position + 18 - 2;
                                final long limit = 2l << shift;
                                new Thread() {
                                    public void run() {
                                        if (type == 0) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("monthly_limit", limit).commit();
                                        } else if (type == 1) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("travel_limit", limit).commit();
                                        }
                                        DataUsageService.runWhenReady(new DataUsageService.UsageCallback() {
                                            @Override
                                            public void onReady(DataUsageService service) {
                                                service.limitReached = false;
                                                service.loadLimits();
                                                service.checkLimits();
                                            }
                                        });
                                    }
                                }.start();
                            }
                            // Choosing no limit or a preset resets item 1 to the plain custom
                            // label, since a custom amount shown there would no longer match the
                            // stored limit.
                            if (position != 1) {
                                String customLabel = getString(R.string.custom);
                                ArrayAdapter<String> adapter = (ArrayAdapter<String>) monthlyLimitSpinner.getAdapter();
                                adapter.remove(adapter.getItem(1));
                                adapter.insert(customLabel, 1);
                            }
                            // Remembered so the next custom dialog's cancel can return here.
                            lastPosition = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                    });

                    // Mirrors the monthly listener with its own lastPosition and adapter; presets
                    // and custom values convert to bytes the same way.
                    travelLimitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                        private int lastPosition = travelLimitSpinner.getSelectedItemPosition();
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!travelLimitSpinner.isShown()) {
                                lastPosition = travelLimitSpinner.getSelectedItemPosition();
                                return;
                            }
                            // type 1 selects the travel_limit key in each thread below.
                            final int type = 1;
                            if (position == 0) {
                                final long limit = -1;
                                new Thread() {
                                    public void run() {
                                        if (type == 0) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("monthly_limit", limit).commit();
                                        } else if (type == 1) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("travel_limit", limit).commit();
                                        }
                                        DataUsageService.runWhenReady(new DataUsageService.UsageCallback() {
                                            @Override
                                            public void onReady(DataUsageService service) {
                                                service.limitReached = false;
                                                service.loadLimits();
                                                service.checkLimits();
                                            }
                                        });
                                    }
                                }.start();
                            } else if (position == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                View layout = inflater.inflate(R.layout.dialog_custom_limit, null, false);
                                final Spinner spinner = (Spinner) layout.findViewById(R.id.sp_unit);
                                final EditText editText = (EditText) layout.findViewById(R.id.et_value);
                                spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{"kB", "MB"}));
                                builder.setView(layout);
                                final Spinner finalLimitSpinner = (Spinner) parent;
                                final int finalLastPosition = lastPosition;
                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finalLimitSpinner.setSelection(finalLastPosition);
                                    }
                                });
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (editText.getText().length() == 0) {
                                            finalLimitSpinner.setSelection(finalLastPosition);
                                            return;
                                        }
                                        // Same conversion as the monthly dialog: 2 with unit MB
                                        // gives 2 × 1024 × 1024 = 2,097,152 bytes.
                                        int enteredValue = Integer.parseInt(editText.getText().toString());
                                        int unitPosition = spinner.getSelectedItemPosition();
                                        long actualValue;
                                        if (unitPosition == 0) {
                                            actualValue = enteredValue * 1024L;
                                        } else {
                                            actualValue = enteredValue * 1024L * 1024;
                                        }
                                        String customLabel = String.format(Locale.getDefault(), getString(R.string.custom_1d), ByteFormatter.format(actualValue));
                                        ArrayAdapter<String> adapter = (ArrayAdapter<String>) finalLimitSpinner.getAdapter();
                                        adapter.remove(adapter.getItem(1));
                                        adapter.insert(customLabel, 1);
                                        // parent is the travel spinner here, so type comes out 1
                                        // and travel_limit is written.
                                        final int type = finalLimitSpinner.equals(monthlyLimitSpinner) ? 0 : 1;
                                        final long limit = actualValue;
                                        new Thread() {
                                            public void run() {
                                                if (type == 0) {
                                                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("monthly_limit", limit).commit();
                                                } else if (type == 1) {
                                                    DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("travel_limit", limit).commit();
                                                }
                                                DataUsageService.runWhenReady(new DataUsageService.UsageCallback() {
                                                    @Override
                                                    public void onReady(DataUsageService service) {
                                                        service.limitReached = false;
                                                        service.loadLimits();
                                                        service.checkLimits();
                                                    }
                                                });
                                            }
                                        }.start();
                                    }
                                });
                                builder.setTitle(R.string.enter_the_limit_value);
                                builder.show();
                                return;
                            } else {
                                // Same preset formula: position 12 gives 2 << 28 = 2^29 =
                                // 536,870,912 bytes, the "512 MB" entry.
                                final int shift = position + 18 - 2;
                                final long limit = 2l << shift;
                                new Thread() {
                                    public void run() {
                                        if (type == 0) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("monthly_limit", limit).commit();
                                        } else if (type == 1) {
                                            DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit().putLong("travel_limit", limit).commit();
                                        }
                                        DataUsageService.runWhenReady(new DataUsageService.UsageCallback() {
                                            @Override
                                            public void onReady(DataUsageService service) {
                                                service.limitReached = false;
                                                service.loadLimits();
                                                service.checkLimits();
                                            }
                                        });
                                    }
                                }.start();
                            }
                            // Resets the travel spinner's own item 1; its adapter wraps a separate
                            // list, so the monthly label is untouched.
                            if (position != 1) {
                                String customLabel = getString(R.string.custom);
                                ArrayAdapter<String> adapter = (ArrayAdapter<String>) travelLimitSpinner.getAdapter();
                                adapter.remove(adapter.getItem(1));
                                adapter.insert(customLabel, 1);
                            }
                            lastPosition = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                    });
                }
            });


        }

        // Loads the stored tariff for the current mcc into costEdit. run() is called directly
        // rather than start(), so the body runs on the calling thread and finishes before
        // refresh() is reached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int mcc = ByteFormatter.currentMcc();
                SharedPreferences prefs = DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE);
                int homeMcc = prefs.getInt("home_mcc", 0);
                // Returns early only when this instance has already checked and the stored home
                // mcc is unset (0) or equals the current one. Trace: a first call with mcc 240
                // proceeds and stores 240; a later call with 240 returns; one with 310 proceeds,
                // stores 310 and loads 310's tariff.
                if ((homeMcc == 0 || homeMcc == mcc) && homeMccChecked) {
                    return;
                }
                homeMccChecked = true;
                // The current mcc is stored as home_mcc even when it is 0; a 0 mcc then stops here
                // without touching the tariff views.
                prefs.edit().putInt("home_mcc", mcc).commit();
                if (mcc == 0) {
                    return;
                }
                DataUsageStore dus = DinoApp.getInstance().dataUsageStore;
                String[] projection = {"tariff"};
                String selection = "mcc = ?";
                String[] selectionArgs = {"" + mcc};
                // Reads the tariff column of this mcc's row; when no row is found the tariff is
                // taken as 0.
                Cursor tcs = dus.database.query(UsageContract.CONTENT_URI, projection, selection, selectionArgs, null);
                final float tariff;
                if (tcs != null && tcs.moveToNext()) {
                    tariff = tcs.getFloat(tcs.getColumnIndex("tariff"));
                } else {
                    tariff = 0;
                }
                tcs.close();
                // A nonzero tariff fills costEdit through the currency format and enables the unit
                // spinner; otherwise the spinner is disabled and the field is left as it is.
                if (tariff != 0) {
                    NumberFormat nf = ByteFormatter.currencyFormat();
                    String tariffStr = nf.format(tariff);
                    costEdit.setText(tariffStr);
                    costUnitSpinner.setEnabled(true);
                } else {
                    costUnitSpinner.setEnabled(false);
                }
            }
        }).run();


        // Called after all views are found, since it reads upgradeButton.
        refresh();
        return contentContainer;
    }


    /**
     * Overridden with an empty body, so this panel sets nothing on the action bar.
     */
    @Override
    protected final void setupActionBar() {
    }

    @Override
    public final void refresh() {
        // With premium the upgrade button is hidden; without it the button is given a listener
        // that starts the PREMIUM purchase.
        if (DinoApp.hasPremium()) {
            upgradeButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host activity must be an AppListActivity, or this cast throws when the
                    // button is pressed.
                    AppListActivity appListActivity = (AppListActivity) getActivity();
                    appListActivity.startPurchase(Sku.PREMIUM, new PurchaseFlow.PurchaseListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                            // A responseCode of 0 counts as success: the purchase is logged and
                            // passed to DinoApp.verifyPurchase with false. Any other code logs
                            // both the purchase and the result and shows result.message in a
                            // toast.
                            boolean success = result.responseCode == 0;
                            if (success) {
                                DinoApp.logMessage("Purchase finished: " + purchase);
                                DinoApp.verifyPurchase(purchase, false);
                            } else {
                                DinoApp.logMessage("Purchase failed: " + purchase + "; result: " + result);
                                Toaster.show(getActivity(), "Purchase failed: " + result.message);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Maps a limit in bytes to its position in the limit spinners
     *
     * @return 0 for no limit, 1 for a custom value, 2 for 512 kB, 3 for 1 MB, etc
     */
    private static int limitToPosition(long value) {
        // -1 is the no-limit marker written by the limit spinners.
        if (value == -1) {
            return 0;
        } else if ((value & (value - 1)) != 0 || value < 1 << 19 || value > 1L << 32) {
            return 1;
        } else {
            // Inverse of the preset list built below. A power of two maps by its exponent: 512 kB
            // = 2^19 bytes, and 2^19 >> 19 = 1, log2(1) = 0, giving position 2. 1 MB = 2^20 gives
            // position 3, and 4 GB = 2^32 gives position 15. Any value that is not a power of two
            // from 512 kB to 4 GB is reported as custom.
            return 2 + (int) (Math.log(value >> 19) / Math.log(2));
        }
    }

    /**
     * Receives a ConnectionState event: repeats the home-mcc tariff check from onCreateView, again
     * on the calling thread since run() is called directly, then shows the app's current
     * shortLabel in statusText.
     */
    public void onEvent(ConnectivityStateChangeReceiver.ConnectionState connectionState) {
        DinoApp dApp = (DinoApp) DinoApp.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int mcc = ByteFormatter.currentMcc();
                SharedPreferences prefs = DinoApp.getInstance().getSharedPreferences("preferences", MODE_PRIVATE);
                int homeMcc = prefs.getInt("home_mcc", 0);
                if ((homeMcc == 0 || homeMcc == mcc) && homeMccChecked) {
                    return;
                }
                homeMccChecked = true;
                prefs.edit().putInt("home_mcc", mcc).commit();
                if (mcc == 0) {
                    return;
                }
                DataUsageStore dus = DinoApp.getInstance().dataUsageStore;
                String[] projection = {"tariff"};
                String selection = "mcc = ?";
                String[] selectionArgs = {"" + mcc};
                Cursor tcs = dus.database.query(UsageContract.CONTENT_URI, projection, selection, selectionArgs, null);
                final float tariff;
                if (tcs != null && tcs.moveToNext()) {
                    tariff = tcs.getFloat(tcs.getColumnIndex("tariff"));
                } else {
                    tariff = 0;
                }
                tcs.close();
                if (tariff != 0) {
                    NumberFormat nf = ByteFormatter.currencyFormat();
                    String tariffStr = nf.format(tariff);
                    costEdit.setText(tariffStr);
                    costUnitSpinner.setEnabled(true);
                } else {
                    costUnitSpinner.setEnabled(false);
                }
            }
        }).run();

        statusText.setText(dApp.getConnectionState().shortLabel);
    }

    /**
     * While a sync is active both switches are disabled, so neither preference can be toggled
     * until an event with active false enables them again.
     */
    public void onEvent(Messages.SyncEvent syncEvent) {
        domesticSwitch.setEnabled(!syncEvent.active);
        roamingAutoSwitch.setEnabled(!syncEvent.active);
    }
}

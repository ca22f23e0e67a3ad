/*
 * Copies the stored limits and usage totals of the group's leader package into the detail screen.
 * Each limit spinner is set to the matching preset or to a relabelled custom entry, or left alone
 * for no limit. It runs through DataUsageService.whenReady after the first load and after usage
 * events.
 */
package app.support;

import android.view.View;
import android.widget.ArrayAdapter;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pelvevik.R;

import java.util.Locale;

final class UsageUpdateCallback implements DataUsageService.UsageCallback {
    final AppDetailFragment fragment;

    UsageUpdateCallback(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReady(DataUsageService service) {
        // Before the loader's first result there is no leader package to look up.
        if (fragment.policy == null) {
            // Do nothing
            return;
        }

        DataUsageEntry entry = service
                .getAppUsage(fragment.policy.leaderPkgName);

        // With no entry, a placeholder is used only while the service is refreshing; otherwise the
        // screen is left as it is.
        if (entry == null) {
            if (service.refreshing) {
                // Create an empty dummy entry for now; an update is
                // pending
                entry = new DataUsageEntry(fragment.policy.leaderPkgName,
                        fragment.policy.groupName);
            } else {
                return;
            }
        }

        {
            fragment.monthlyLimitLoading.setVisibility(View.GONE);
            // The spinner stays invisible while its selection and adapter are changed.
            fragment.monthlyLimit.spinner.setVisibility(View.INVISIBLE);

            // -1 means no limit, so the current selection is kept.
            if (entry.monthlyLimit != -1) {
                int monthlyPos = 1;
                // Powers of two from 512 kB to 4 GB are preset steps; anything else is a custom value
                if (entry.monthlyLimit >> 19 != 0 && entry.monthlyLimit >> 33 == 0 && (entry.monthlyLimit & (entry.monthlyLimit - 1)) == 0) {
                    // For example, 8 MB is 2^23 bytes: shifted right by 19 it gives 16, log2 of 16
                    // is 4, and plus 2 gives position 6, whose label is 8 MB. 1 GB gives position
                    // 13.
                    monthlyPos = (int) (Math.log(entry.monthlyLimit >> 19) / Math
                            .log(2)) + 2;
                } else {
                    // Such values keep position 1, whose label is replaced with the formatted
                    // amount, as for 300 MB.
                    String name = String.format(Locale.getDefault(),
                            fragment.getString(R.string.custom_1d),
                            ByteFormatter.formatLimit(entry.monthlyLimit));
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> monthlyAdapter = (ArrayAdapter<String>) fragment.monthlyLimit.spinner
                            .getAdapter();
                    monthlyAdapter.remove(monthlyAdapter
                            .getItem(1));
                    monthlyAdapter.insert(name, 1);
                }
                // Selected through setSpinnerSelection, so the listener does not store the shown
                // limit back.
                AppDetailFragment.setSpinnerSelection(fragment.monthlyLimit, monthlyPos);
            }
            fragment.monthlyLimit.spinner.setVisibility(View.VISIBLE);
        }

        {
            fragment.periodLimitLoading.setVisibility(View.GONE);
            fragment.periodLimit.spinner.setVisibility(View.INVISIBLE);
            if (entry.travelLimit != -1) {
                int periodPos = 1;
                // Same mapping for the travel limit.
                if (entry.travelLimit >> 19 != 0 && entry.travelLimit >> 33 == 0 && (entry.travelLimit & (entry.travelLimit - 1)) == 0) {
                    periodPos = (int) (Math.log(entry.travelLimit >> 19) / Math
                            .log(2)) + 2;
                } else {
                    String name = String.format(
                            Locale.getDefault(),
                            fragment.getString(R.string.custom_1d),
                            ByteFormatter.formatLimit(entry.travelLimit));
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> periodAdapter = (ArrayAdapter<String>) fragment.periodLimit.spinner
                            .getAdapter();
                    periodAdapter.remove(periodAdapter
                            .getItem(1));
                    periodAdapter.insert(name, 1);
                }
                AppDetailFragment.setSpinnerSelection(fragment.periodLimit, periodPos);
            }
            fragment.periodLimit.spinner.setVisibility(View.VISIBLE);
        }

        // Totals fill the amount fields whether or not a limit is set.
        fragment.monthlyAmount.setText(ByteFormatter.format(entry.monthlyBytes));
        fragment.periodAmount.setText(ByteFormatter.format(entry.travelBytes));
    }
}

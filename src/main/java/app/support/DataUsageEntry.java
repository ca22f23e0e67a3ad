/*
 * Holds one app's byte counters for all time, for the month and for a travel period, together with
 * limits and alert flags. addTraffic raises the counters. Each limit setter updates its limit, may
 * move totalLimit, re-arms the alerts and saves the new value through a bound DataUsageService.
 * sortEntries orders lists by whichever period is in use.
 */
package app.support;

import android.content.ContentValues;

import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.DinoApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataUsageEntry {

	/** Application's public name, readable for humans */
	public String appName;

	/** Package name */
	public String packageName;

	public long totalBytes;

	public long monthlyBytes;

	public long travelBytes;

	/**
	 * In the alert re-arm checks below, a limit of -1 counts as no limit.
	 */
	public long totalLimit = 0;

	public long monthlyLimit = 0;

	public long travelLimit = 0;

	public boolean monthlyAlerted = false;

	public boolean travelAlerted = false;

	public int uid = 0;

	public DataUsageEntry(String packageName, String appName) {
		this.appName = appName;
		this.packageName = packageName;
	}

	/**
	 * Sorts in place, largest usage for the active period first, with equal usage ordered by
	 * appName ascending; a null list is ignored. For example, apps C, B and A with 300, 500 and
	 * 500 bytes come out as A, B, C. Entries that tie on usage need a non-null appName.
	 */
	public static void sortEntries(List<DataUsageEntry> entries, boolean travelMode) {
		if (entries == null) {
			return;
		}
		final boolean forMonthlyUsage = !travelMode;
		Collections.sort(entries, forMonthlyUsage ?
			// Sort by monthly amount of data and name
			new Comparator<DataUsageEntry>() {
				@Override
				public int compare(DataUsageEntry src, DataUsageEntry dst) {
					// First we'll sort by monthly usage and then by app name
					if (src.monthlyBytes > dst.monthlyBytes) {
						return -1;
					}
					if (src.monthlyBytes < dst.monthlyBytes) {
						return 1;
					}
					return Integer.signum(src.appName.compareTo(dst.appName));
				}
			} :
			// Sort by amount of data during travel period and name
			new Comparator<DataUsageEntry>() {
				@Override
				public int compare(DataUsageEntry src, DataUsageEntry dst) {
					// First we'll sort by travel usage and then by app name
					if (src.travelBytes > dst.travelBytes) {
						return -1;
					}
					if (src.travelBytes < dst.travelBytes) {
						return 1;
					}
					return Integer.signum(src.appName.compareTo(dst.appName));
				}
			}
		);
	}

	public final void addTraffic(final long extraBytes) {
		// Zero or negative amounts are ignored, and travel usage grows only while getTravelStart
		// reports a value above zero.
		if (extraBytes > 0) {
			totalBytes += extraBytes;
			monthlyBytes += extraBytes;
			if (DinoApplication.getTravelStart() > 0) {
				travelBytes += extraBytes;
			}
		}
	}

	public final void setMonthlyLimit(final long value) {
		if (monthlyLimit != value) {
			monthlyLimit = value;
			// totalLimit takes the new monthly value when that value is below the travel limit or
			// when no total is set. For example, monthly 500 with travel 1000 and total 1000 gives
			// a total of 500, while monthly 2000 leaves the total at 1000.
			if (monthlyLimit < travelLimit || totalLimit == -1) {
				totalLimit = monthlyLimit;
			}
			// The row is written after the service binds, and the limit is read at that moment, so
			// if the limit changes again before binding completes, the later value is the one
			// stored.
			DataUsageService.bind(new DataUsageService.UsageCallback() {
				@Override
				public void onReady(DataUsageService usageService) {
					DataUsageStore usageDb = usageService.usageDb;
					synchronized (usageDb) {
						final String packageName = DataUsageEntry.this.packageName;
						final long monthlyLimit = DataUsageEntry.this.monthlyLimit;
						final boolean known = usageDb.knownPackets.contains(packageName);
						ContentValues values = new ContentValues();
						values.put("packet", packageName);
						values.put("transfer_limit_monthly", monthlyLimit);
						String[] selectionArgs = new String[] {packageName};
						if (known) {
							usageDb.database.update(UsageContract.MONTHLY_URI, values, "packet = ?", selectionArgs);
						} else {
							// A package not yet in the table gets a new row with -1 in the travel
							// limit slot.
							usageDb.insertPacket(packageName, -1, monthlyLimit);
						}
					}
				}
			});
		}
		// The monthly alert, set when either limit is exceeded, is re-armed when each limit is
		// absent or above its usage. The travel alert is re-armed on every call, even when the
		// value is unchanged.
		if ((monthlyLimit == -1 || monthlyLimit > monthlyBytes) && (travelLimit == -1 || travelLimit > travelBytes)) {
			monthlyAlerted = false;
		}
		travelAlerted = false;
	}

	public final void setTravelLimit(final long value) {
		if (travelLimit != value) {
			travelLimit = value;
			// Mirrors setMonthlyLimit with the roles of the two limits swapped.
			if (travelLimit < monthlyLimit || totalLimit == -1) {
				totalLimit = travelLimit;
			}
			DataUsageService.bind(new DataUsageService.UsageCallback() {
				@Override
				public void onReady(DataUsageService usageService) {
					DataUsageStore usageDb = usageService.usageDb;
					synchronized (usageDb) {
						final String packageName = DataUsageEntry.this.packageName;
						final long travelLimit = DataUsageEntry.this.travelLimit;
						final boolean known = usageDb.knownPackets.contains(packageName);
						ContentValues values = new ContentValues();
						values.put("packet", packageName);
						values.put("transfer_limit_period", travelLimit);
						String[] selectionArgs = new String[] {packageName};
						if (known) {
							usageDb.database.update(UsageContract.TRAVEL_URI, values, "packet = ?", selectionArgs);
						} else {
							usageDb.insertPacket(packageName, travelLimit, -1);
						}
					}
				}
			});
		}
		if ((travelLimit == -1 || travelLimit > travelBytes) && (monthlyLimit == -1 || monthlyLimit > monthlyBytes)) {
			monthlyAlerted = false;
		}
		travelAlerted = false;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality rests on packageName alone; an entry with a null packageName equals no entry,
		// itself included.
		if (obj == null || !(obj instanceof DataUsageEntry)) {
			return false;
		}
		DataUsageEntry other = (DataUsageEntry) obj;
		return other.packageName != null &&
				packageName != null &&
				other.packageName.equals(packageName);
	}

	@Override
	public int hashCode() {
		// Equal entries share a non-null packageName and therefore the same hash.
		return packageName == null ? 0 : packageName.hashCode();
	}

	@Override
	public String toString() {
		return DataUsageEntry.class.getSimpleName() + "{" +
				"package: " + packageName + "; " +
				"monthly: " + monthlyBytes + " of " + monthlyLimit + "; " +
				"travel: " + travelBytes + " of " + travelLimit + "; " +
				"total: " + totalBytes + " of " + totalLimit + "}";
	}

}

/*
 * Turns an app-list cursor into a list with section header rows. Rows are reordered so those whose
 * package is in the active word list come first, then the popular ones, then all apps, and header
 * positions are worked out over that order. swapCursor drives the flow: it wraps a new raw cursor
 * in a SortedCursor built from sortPositions, hands it to the superclass, then buildSections fills
 * sectionHeaders. getCount, getItemViewType, getSectionForPosition and getView all read
 * sectionHeaders to tell headers from rows and to map list positions back to cursor rows.
 * sectionWords and filterActive are read at swap time, so changes take effect on the next swap or
 * content change.
 */
package com.pelvevik.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvevik.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.support.AppUsagePolicy;
import support.SortedCursor;

public abstract class SectionCursorAdapter extends CursorAdapter implements
		SectionIndexer {

	private final LayoutInflater inflater;
	private final int layoutResId;
	/**
	 * Maps a list position, counting earlier headers, to that header's title; keys are inserted in
	 * ascending order, which getSectionForPosition depends on when it counts the headers below a
	 * position.
	 */
	private final LinkedHashMap<Integer, String> sectionHeaders = new LinkedHashMap<Integer, String>();
	/**
	 * Array returned by getSections, rebuilt by buildSections with one entry per grouped row.
	 */
	private String[] sectionTitles;
	/**
	 * Maps a section title, matched against the active and popular string resources, to package
	 * names; the arrays are sorted in place on each swap so binarySearch can be used on them.
	 */
	public HashMap<String, String[]> sectionWords;
	/**
	 * When true, sortPositions keeps only rows whose policy kind is 1, or kind 0 with the system
	 * flag set.
	 */
	public boolean filterActive;

	private int packageColumn;
	private int labelColumn;

	/**
	 * The raw cursor last passed to swapCursor, before SortedCursor reordering.
	 */
	public Cursor originalCursor;

	/**
	 * On a data change, re-enters swapCursor with the current, already wrapped cursor, so the row
	 * order is kept and only the headers are rebuilt and the list notified.
	 */
	private final DataSetObserver cursorObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			swapCursor(getCursor());
		}

		@Override
		public void onInvalidated() {
		}

	};

	public SectionCursorAdapter(Context context, Cursor c, int layoutResId,
			int flags) {
		// The cursor is withheld from the superclass and installed afterwards through swapCursor,
		// so it is wrapped and sectioned like any later cursor.
		super(context, null, flags);
		this.layoutResId = layoutResId;
		// The package name is always read from the second column
		packageColumn = 1;
		// Both column indices are re-read in swapCursor for any cursor that is not already a
		// SortedCursor, where the package column becomes the leaderPkgName index.
		labelColumn = getLabelColumn();
		inflater = LayoutInflater.from(context);
		if (c != null) {
			swapCursor(c);
		}
	}

	/**
	 * Index of the column holding the display label, used by buildSections for grouping and
	 * de-duplication; called in the constructor and again on every swap.
	 */
	protected abstract int getLabelColumn();

	/**
	 * Walks the wrapped cursor once, puts each row in the active, popular or all-apps group, and
	 * records a header wherever the group changes. Groups only move forward: the active test stops
	 * after the first row that fails it, and the popular test stops after the first all-apps row.
	 * Example: rows A, A, P, X, X, X give header keys 0, 3 and 5 and a count of 9.
	 */
	private void buildSections(final Cursor cursor) {
		boolean sectionPopular = false, sectionAll = false;
		List<String> popularApps = new ArrayList<String>();
		List<String> activeApps = new ArrayList<String>();
		List<String> allApps = new ArrayList<String>();

		int position = 0;
		int sectionIndex = 0;
		String lastseenSection = "";
		sectionHeaders.clear();

		// A null or empty cursor, or no section words, leaves the header map empty.
		if (cursor == null || packageColumn < 0 || sectionWords == null) {
			return;
		}

		if (!cursor.moveToFirst()) {
			return;
		}

		if (sectionWords != null) {
			Set<String> keys = sectionWords.keySet();
			for (String key : keys) {
				String[] values = sectionWords.get(key);
				// Because we use a binary search
				if (values != null)
					Arrays.sort(values);
			}
		}

		do {
			String title = null;
			String packageName = cursor.getString(packageColumn);
			String appName = cursor.getString(labelColumn);
			String nameAllApps = mContext.getString(R.string.all_apps);
			String activeString = mContext.getString(R.string.active);
			String[] activeList = sectionWords.get(activeString);

			// Reached only while every row so far was active; a label already in activeApps does
			// not get the active title again.
			if (!sectionPopular && !sectionAll) {

				String sectionName = mContext.getString(R.string.active);
				String[] section = sectionWords.get(sectionName);
				// Create active section
				if (section != null) {
					if (Arrays.binarySearch(section, packageName) >= 0) {
						if (!activeApps.contains(appName)) {
							activeApps.add(appName);
							title = sectionName;
						}
					}
				}

			}
			// sectionPopular is set on the first row that fails the active test, which turns the
			// active test off for all later rows.
			if (title == null && !sectionAll) {
				sectionPopular = true;
				String sectionName = mContext.getString(R.string.popular);
				String[] section = sectionWords.get(sectionName);
				// Create popular section
				if (section != null) {
					if (Arrays.binarySearch(section, packageName) >= 0) {
						if (!popularApps.contains(appName)) {
							title = sectionName;
							popularApps.add(appName);
						}
					}
				}

			}
			// A row that matched neither group lands here, and from then on only the all-apps
			// title is used.
			if (title == null) {
				sectionAll = true;
				title = nameAllApps;
				allApps.add(appName);
			}

			if (title != null) {
				// A header is stored only when the title differs from the previous row's; its key
				// is the rows counted so far plus the headers already placed, which is its list
				// position.
				if (!lastseenSection.equals(title)) {
					sectionHeaders.put(position + sectionIndex, title);
					sectionIndex++;
					lastseenSection = title;
				}
				position += 1;
			}
		} while (cursor.moveToNext());

		// One empty title per active and popular entry, then the upper-cased first letter of each
		// all-apps label. A label that is empty after removing non-breaking spaces gets an empty
		// title.
		ArrayList<String> sectionsTitlesList = new ArrayList<String>();
		for (Iterator<String> i = activeApps.iterator(); i.hasNext();) {
			i.next();
			sectionsTitlesList.add("");
		}
		for (Iterator<String> i = popularApps.iterator(); i.hasNext();) {
			i.next();
			sectionsTitlesList.add("");
		}
		for (Iterator<String> i = allApps.iterator(); i.hasNext();) {
			String label = i.next().replace("\u00a0", "");
			sectionsTitlesList.add(label.isEmpty() ? "" : label.substring(0, 1).toUpperCase());
		}
		sectionTitles = sectionsTitlesList.toArray(new String[0]);
	}

	/**
	 * Item positions are turned into cursor rows with getSectionForPosition and bound by the
	 * superclass at that row. Header positions use a holder cached in the view tag and show the
	 * title stored for that exact position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1) { // Item
			// It is not guaranteed that the cursor is on the right position!
			Cursor cursor = (Cursor) getItem(position);
			// A null item from the superclass gives a bare inflated layout with nothing bound.
			if (cursor == null) {
				return inflater.inflate(layoutResId, parent, false);
			}
			int positionWithoutSectionHeaders = getSectionForPosition(position);
			cursor.moveToPosition(positionWithoutSectionHeaders);
			return super.getView(positionWithoutSectionHeaders, convertView,
					parent);
		}
		// Section header
		SectionHeaderHolder holder;
		// Recycled views of the header type were created in this branch, so their tag holds a
		// SectionHeaderHolder.
		if(convertView == null){
			holder = new SectionHeaderHolder();
			convertView = inflater.inflate(layoutResId, parent, false);
			holder.caption = (TextView) convertView.findViewById(R.id.tv_caption);
			if (holder.caption == null) {
				throw new NullPointerException("TextView not found in layout for section");
			}  
			convertView.setTag(holder);
		} else{
			holder = (SectionHeaderHolder) convertView.getTag();
		}
		holder.caption.setText(sectionHeaders.get(position));
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Two different item (section and cursor items)
		return 2;
	}

	@Override
	public int getCount() {
		// Cursor rows plus one per header; for example, 6 rows in three groups give 9.
		return super.getCount() + sectionHeaders.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) == 1;
	}

	/**
	 * Treats its argument as a list position: a header key maps to the row right after it, and
	 * anything else maps to itself. With keys 0, 3 and 5, both 3 and 4 give 4. getItemViewType
	 * uses this to spot headers.
	 */
	@Override
	public int getPositionForSection(int section) {

		if (sectionHeaders.containsKey(section)) {
			return section + 1;
		}

		return section;
	}

	/**
	 * Returns position minus the number of header keys below it, which is the cursor row for an
	 * item position. With keys 0, 3 and 5, position 4 passes 0 and 3, stops at 5 and returns 2;
	 * position 8 passes all three keys and returns 5.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int sectionCount = 0;
		Iterator<Integer> keysIterator = sectionHeaders.keySet().iterator();
		while (keysIterator.hasNext()) {
			if (position <= keysIterator.next()) {
				// Subtract the section headings before this position.
				return position - sectionCount;
			}
			sectionCount += 1;
		}

		// Substract the different section headings.
		return position - sectionCount;
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	/**
	 * Item positions are mapped to cursor rows first; header positions go to the superclass
	 * unchanged.
	 */
	@Override
	public Object getItem(int position) {
		if (getItemViewType(position) == 1) {
			return super.getItem(getSectionForPosition(position));
		}
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		if (getItemViewType(position) == 1) {
			return super.getItemId(getSectionForPosition(position));
		}
		return super.getItemId(position);
	}

	/**
	 * Returns 1 for cursor rows and 0 for headers; only a header key makes getPositionForSection
	 * return a different value.
	 */
	@Override
	public int getItemViewType(int position) {
		return position == getPositionForSection(position) ? 1 : 0;
	}

	/**
	 * Closes whatever swapCursor hands back, which is the previously installed wrapped cursor when
	 * there was one.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		Cursor oldcursor;
		if ((oldcursor = swapCursor(cursor)) != null) {
			oldcursor.close();
		}
	}

	/**
	 * Order matters here. The observer leaves the old cursor, column indices are read from the new
	 * raw cursor before sortPositions uses them, and the wrapped cursor goes to the superclass.
	 * Only then are headers rebuilt and the observer attached.
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (getCursor() != null) {
			getCursor().unregisterDataSetObserver(cursorObserver);
		}
		// A cursor that is already a SortedCursor, as when the observer or onContentChanged pass
		// getCursor(), keeps its order; getColumnIndexOrThrow throws IllegalArgumentException if
		// the raw cursor lacks leaderPkgName.
		if (cursor != null && !(cursor instanceof SortedCursor)) {
			// The subclass has read this cursor's columns before the swap
			packageColumn = cursor.getColumnIndexOrThrow("leaderPkgName");
			labelColumn = getLabelColumn();
			originalCursor = cursor;
			cursor = new SortedCursor(cursor, sortPositions(cursor));
		}
		Cursor oldcursor = super.swapCursor(cursor);
		buildSections(cursor);
		if (cursor != null) {
			cursor.registerDataSetObserver(cursorObserver);
		}
		notifyDataSetChanged();
		return oldcursor;
	}

	@Override
	protected void onContentChanged() {
		swapCursor(getCursor());
	}

	/**
	 * Lists the raw cursor's row positions grouped as active, popular, then all apps, each group
	 * in ascending cursor order except for the row moved to the front. With filterActive set, only
	 * rows passing the policy test are kept. A row can fall in several groups, so one position may
	 * appear more than once, and an empty cursor gives an empty list.
	 */
	private ArrayList sortPositions(Cursor c) {
		ArrayList<Integer> activeApps = new ArrayList<Integer>();
		ArrayList<Integer> popularApps = new ArrayList<Integer>();
		ArrayList<Integer> allApps = new ArrayList<Integer>();
		int counter = 0, androidRow = 0;
		AppUsagePolicy appPolicy;
		if (sectionWords != null) {
			Set<String> keys = sectionWords.keySet();
			for (String key : keys) {
				String[] values = sectionWords.get(key);
				// Because we use a binary search
				if (values != null)
					Arrays.sort(values);
			}
		}

		if (!c.moveToFirst()) {
			return new ArrayList<Integer>();
		}
		do {
			boolean dontfilter = false;
			appPolicy = AppsListAdapter.readPolicy(c);
			String packageName;
			// dontfilter marks rows that are kept even while filterActive is on.
			if (appPolicy.kind == 1
					|| appPolicy.kind == 0 && appPolicy.system == true) {
				dontfilter = true;
			}
			packageName = c.getString(packageColumn);
			counter = c.getPosition();
			String[] section = sectionWords == null ? null : sectionWords.get(mContext
					.getString(R.string.active));
			// Create active section
			if (section != null) {
				if (Arrays.binarySearch(section, packageName) >= 0) {
					if (!filterActive || (filterActive && dontfilter))
						activeApps.add(counter);
				}
			}
			section = sectionWords == null ? null : sectionWords.get(mContext.getString(R.string.popular));
			// Create popular section
			if (section != null) {
				if (Arrays.binarySearch(section, packageName) >= 0) {
					if (!filterActive || (filterActive && dontfilter))
						popularApps.add(counter);
				}
			}
			if (!filterActive || (filterActive && dontfilter)) {
				// If several kept rows list the android package, the last one wins.
				if (Arrays.asList(appPolicy.appInfo.packageNames.names).contains("android"))
					androidRow = counter;
				allApps.add(counter);
			}
		} while (c.moveToNext());

		ArrayList positions = new ArrayList<Integer>();
		// ALL APPS
		boolean contains = allApps.contains(androidRow);
		if (contains) {
			allApps.remove((Integer) androidRow);
			allApps.add(0, androidRow);
		}

		// MAIN LIST
		positions.addAll(activeApps);
		positions.addAll(popularApps);
		positions.addAll(allApps);
		return positions;
	}

	/**
	 * Caches a header row's caption view in its tag so recycled headers skip findViewById.
	 */
	public static final class SectionHeaderHolder{
		public TextView caption;
	}

}

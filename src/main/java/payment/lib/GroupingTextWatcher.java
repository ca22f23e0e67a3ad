/*
 * Keeps field text split into groups by a separator, such as a card number. beforeTextChanged
 * records the coming edit: a lone separator being deleted, or one character typed at the end.
 * afterTextChanged adjusts for that edit, then rebuilds the separators to fit the first accepting
 * pattern and drops characters past its length. The busy flag stops the watcher's own edits from
 * running it again.
 */
package payment.lib;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

public class GroupingTextWatcher implements TextWatcher {
	private char separator;
	private int cursorPos = -1;
	private boolean deleteForward;
	private boolean appendMode;
	private boolean busy = false;

	private GroupPattern[] patterns; 
	
	public static class GroupPattern {
		public final int[] groupSizes;
		public final int length;

		public GroupPattern(int[] groupSizes) {
			int pLength = 0;
			
			for (int c : groupSizes)
				pLength += c;

			// Total length counts the separators between groups, e.g. groups {4,6,5} give 15
			// characters plus 2 separators = 17.
			pLength += groupSizes.length - 1;

			this.groupSizes = groupSizes;
			this.length = pLength;
		}

		public GroupPattern(int groupSize, int groups) {
			this.groupSizes = new int[groups];
			// Same rule for equal groups: 4 groups of 4 give 16 + 3 = 19.
			this.length = groupSize * groups + (groups - 1);

			for (int i = 0; i < groups; i++)
				this.groupSizes[i] = groupSize;
		}
		
		/**
		 * Accepts any text, so with the given classes the first pattern in the array is the one
		 * applied.
		 */
		public boolean accepts(String text) { return true; };
	}
	
	
	public GroupingTextWatcher(char separator, GroupPattern[] patterns) {
		this.patterns = patterns;
		this.separator = separator;
	}
	
	public GroupingTextWatcher(char separator, int groupLength, int groups) {
		this(separator, new GroupPattern[] { new GroupPattern(groupLength, groups) });
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (busy) return;

		int selectionStart = Selection.getSelectionStart(s);
		int selectionEnd = Selection.getSelectionEnd(s);

		// Matches a single separator being removed with nothing inserted and no selection range,
		// so afterTextChanged can also remove a neighbouring character.
		if (count == 1 && after == 0 && s.length() > 1 && s.charAt(start) == separator && selectionStart == selectionEnd) {
			cursorPos = start;
			// True when the cursor sat just after the separator, i.e. the separator was removed by
			// a backward delete.
			deleteForward = selectionStart == start + 1;
			appendMode = false;

			// unless the separator was the last character, the character after it is removed instead of the one before
			if (deleteForward && start + 1 < s.length())
				deleteForward = false;
		} else {
			cursorPos = -1;
			// Set only when exactly one character is typed at the very end with a collapsed
			// cursor.
			appendMode = after == 1 && start == s.length() && selectionStart == selectionEnd;  
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	@Override
	public synchronized void afterTextChanged(Editable s) {
		if (busy)
			return;
		
		String str = s.toString();
		
		busy = true;
		
		for (GroupPattern p : patterns) {
			if (!p.accepts(str))
				continue;

			// Typing at the end appends a separator while there is room; the regroup loop below
			// drops it unless it falls on a group boundary, e.g. "1234" in a 4×4 pattern becomes
			// "1234 ", but "123" stays "123".
			if (this.appendMode && s.length() + 1 < p.length)
				s.append(separator);
			else if (cursorPos > 0) {
				if (deleteForward) {
					// The bound check covers the separator having been the last character, where
					// cursorPos - 1 is the last remaining index.
					if ((cursorPos - 1) < s.length())
						s.delete(cursorPos - 1, cursorPos);
				} else if (cursorPos < s.length()) {
					s.delete(cursorPos, cursorPos + 1);
				}
			}

			if (s.length() > 0) {
				int pos;
				int length = s.length();
				boolean prevSep = true;
				int currentGroup = 0;
				int groupLength = 0;

				for (pos = 0; pos < length; pos++) {
					if (s.charAt(pos) == separator) {
						// A separator stays only if it does not follow another separator or the
						// start, closes a full group, and is not a trailing one on text that
						// already has the full length.
						boolean keep = !prevSep && (groupLength % p.groupSizes[currentGroup]) == 0 && (length < p.length || pos + 1 != length);

						if (keep) {
							// After the last group is complete the scan stops, and anything after
							// that point is left as it is.
							currentGroup = groupLength > 0 ? currentGroup + 1 : currentGroup;
							groupLength = 0;

							if (currentGroup >= p.groupSizes.length)
								break;
						} else {
							s.delete(pos, pos + 1);
							pos--;
							length--;
						}

						prevSep = true;
					} else
					// must delete excess digit due to length limits 
					if (pos >= p.length) {
						s.delete(pos, pos + 1);
						pos--;
						length--;
					} else {
						// A character that starts a new group gets a separator inserted before it,
						// e.g. "12345" becomes "1234 5".
						if (groupLength > 0 && groupLength % p.groupSizes[currentGroup] == 0) {
							s.insert(pos, Character.toString(separator), 0, 1);

							pos++;
							length++;
							currentGroup++;
							groupLength = 0;

							if (currentGroup >= p.groupSizes.length)
								break;
						} else
							prevSep = false;

						groupLength++;
					}
				}
			}
			
			// Only the first accepting pattern is applied.
			break;
		}

		// Cleared only after all edits, so the changes made above did not re-enter this method.
		busy = false;
	}
}

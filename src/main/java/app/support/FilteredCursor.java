/*
 * Wraps a cursor and hides some rows by keeping a list of the visible rows' positions in the
 * wrapped cursor. Every move first changes this cursor's own position and then maps it through
 * that list to move the wrapped cursor. The list is built once, from the wrapped cursor's count at
 * construction.
 */
package app.support;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;

/**
 * A cursor without the rows at the given positions. Extras and columns pass through.
 */
public final class FilteredCursor extends CursorWrapper {

    /**
     * The wrapped cursor's positions of the visible rows, in ascending order. An index into this
     * list is this cursor's own position.
     */
    private final ArrayList<Integer> rows = new ArrayList<>();
    /**
     * This cursor's own position, ranging from -1 (before the first row) to rows.size() (after the
     * last row).
     */
    private int position = -1;

    public FilteredCursor(Cursor cursor, ArrayList<Integer> hidden) {
        super(cursor);
        // With 5 rows and hidden [1, 3], rows becomes [0, 2, 4] and getCount returns 3. Duplicate
        // or out-of-range entries in hidden have no effect.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (!hidden.contains(i)) {
                rows.add(i);
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        // Clamps into -1..size, so a step past either end lands before the first row or after the
        // last. For example, with 3 visible rows moveToPosition(7) sets position 3 and returns
        // false.
        position = Math.max(-1, Math.min(newPosition, rows.size()));
        // Only a position inside the range moves the wrapped cursor, and it moves it to the mapped
        // position rows.get(position).
        return position >= 0 && position < rows.size() && super.moveToPosition(rows.get(position));
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // With no visible rows this asks for position -1 and returns false.
        return moveToPosition(rows.size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return !rows.isEmpty() && position == 0;
    }

    @Override
    public boolean isLast() {
        return !rows.isEmpty() && position == rows.size() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // With no visible rows the cursor counts as both before the first row and after the last,
        // whatever the position.
        return rows.isEmpty() || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return rows.isEmpty() || position == rows.size();
    }
}

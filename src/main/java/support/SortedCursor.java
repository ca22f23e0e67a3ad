/*
 * Presents a wrapped cursor through an index list, tracking its own position and turning each move
 * into a move of the wrapped cursor; every relative move goes through moveToPosition, so the
 * bounds rules live in one place.
 */
package support;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;

/**
 * Shows the rows of a cursor in the given order: row i of this cursor is row positions.get(i) of
 * the wrapped one, so a row may appear more than once. Observers and columns are the wrapped
 * cursor's.
 */
public final class SortedCursor extends CursorWrapper {

    private final ArrayList<Integer> positions;
    /**
     * Own index in the sorted order: -1 before the first row and getCount() after the last,
     * following the Cursor conventions.
     */
    private int position = -1;

    public SortedCursor(Cursor cursor, ArrayList<Integer> positions) {
        super(cursor);
        this.positions = positions;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        int count = getCount();
        // Targets out of range set the index to just past that end and leave the wrapped cursor
        // where it is; with 3 positions, moveToPosition(5) leaves position at 3 and returns false.
        if (newPosition >= count) {
            position = count;
            return false;
        }
        if (newPosition < 0) {
            position = -1;
            return false;
        }
        position = newPosition;
        return super.moveToPosition(positions.get(newPosition));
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
        return moveToPosition(getCount() - 1);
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
        return position == 0 && getCount() != 0;
    }

    @Override
    public boolean isLast() {
        return position == getCount() - 1 && getCount() != 0;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before first and after last, whatever position holds.
        return getCount() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || position == getCount();
    }
}

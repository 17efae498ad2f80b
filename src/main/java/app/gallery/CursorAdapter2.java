package app.gallery;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.util.Logger;

/**
 * Common adapter based on cursors.
 */
public abstract class CursorAdapter2<VH extends RecyclerView.ViewHolder> extends CompositeAdapter.TypedAdapter<VH> {

    private final DataSetObserver dataSetObserver;
    protected Cursor cursor;
    protected boolean cursorValid;

    /**
     * Build an adapter based on a cursor.
     *
     * @param c the associated cursor.
     */
    public CursorAdapter2(Cursor c) {
        cursor = c;
        cursorValid = c != null;

        dataSetObserver = new CursorDataObserver();

        if (cursor != null) {
            cursor.registerDataSetObserver(dataSetObserver);
        }

        setHasStableIds(true);
    }

    /**
     * Failure message for a failed itemId read.
     *
     * @return the message displayed when item id read fails.
     */
    private static String itemIdErrorMessage() {
        return "Failed to read item id";
    }

    /**
     * Failure message for a failed item type read.
     *
     * @return the message displayed when item type read fails.
     */
    private static String itemTypeErrorMessage() {
        return "Failed to read item type";
    }

    /**
     * Replace with a new cursor.
     *
     * @param newCursor the new cursor.
     * @return the old cursor.
     */
    private Cursor swapCursor(Cursor newCursor) {

        // Null to null is a no-op with no notification.
        if ((newCursor == null) && (cursor == null)) {
            return null;
        }

        // Passing the current cursor does nothing, and changeCursor then leaves it open.
        if ((newCursor != null) && newCursor.equals(cursor)) {
            return cursor;
        }

        Cursor oldCursor = cursor;
        // The observer moves to the new cursor, so the old one can no longer trigger refreshes.
        if ((oldCursor != null) && (dataSetObserver != null)) {
            oldCursor.unregisterDataSetObserver(dataSetObserver);
        }

        cursor = newCursor;
        if (cursor != null) {
            if (dataSetObserver != null) {
                cursor.registerDataSetObserver(dataSetObserver);
            }

            cursorValid = true;

            notifyDataSetChanged();
        } else {
            cursorValid = false;

            notifyDataSetChanged();
        }

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (isCursorUsable()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Throws rather than returning NO_ID when the cursor is unusable or the position cannot be
        // reached.
        if (!isCursorUsable() || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        try {
            return cursor.getLong(0);
        } catch (Exception e) {
            Logger.errorWithCause("CursorRVAdapter", CursorAdapter2::itemIdErrorMessage, e);
            return super.getItemId(position);
        }
    }

    /**
     * Method used to update the content of the Adapter
     *
     * @param newCursor update the adapter with a different set of data
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = CursorAdapter2.this.swapCursor(newCursor);
        // Closes the old cursor only when it is a different object.
        if ((old != null) && !old.equals(newCursor)) {
            old.close();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Read the item type for a given item
     *
     * @param cursor the cursor containing the item data.
     * @return the item type.
     */
    protected String readItemType(Cursor cursor) {
        // Returns null when the read fails, so callers must accept null.
        try {
            return cursor.getString(1);
        } catch (Exception e) {
            Logger.errorWithCause("CursorRVAdapter", CursorAdapter2::itemTypeErrorMessage, e);
            return null;
        }
    }

    /**
     * Check whether the cursor is valid.
     *
     * @return <code>true</code> when the cursor can be used safely,
     * <code>false</code> otherwise.
     */
    protected boolean isCursorUsable() {
        // A closed cursor is unusable even while cursorValid is true.
        return cursorValid && (cursor != null) && !cursor.isClosed();
    }

    private class CursorDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // A change after invalidation, for example a requery, makes the cursor usable again.
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorValid = false;
            notifyDataSetChanged();
        }
    }
}

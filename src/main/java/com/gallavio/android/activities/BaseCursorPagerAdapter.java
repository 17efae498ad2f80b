package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * A {@link FragmentStatePagerAdapter} backed by a cursor, similar to a CursorAdapter
 * but usable with fragments within a ViewPager.
 */
public abstract class BaseCursorPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The cursor used to get the available items.
     */
    protected Cursor cursor;

    /**
     * The context used to resolve all the elements of this activity.
     */
    protected Context context;

    /**
     * Indicates whether a valid cursor is held by this adapter.
     */
    protected boolean hasValidCursor;

    /**
     * Used to cache the instantiated fragments.
     */
    private SparseArray<Object> fragmentCache;

    /**
     * The index of the column used to get ids.
     */
    protected int idColumn;

    public BaseCursorPagerAdapter(Context context, FragmentManager fm, Cursor c) {
        super(fm);
        setCursor(context, c);
    }

    /**
     * Find the index of the column containing ids from a cursor.
     */
    private int findIdColumn(Cursor cursor) {
        // Returns -1 for a null cursor. Otherwise it tries "_id", then "id", and the second lookup
        // throws when neither column exists.
        if (cursor == null) {
            return -1;
        } else {
            try {
                return cursor.getColumnIndexOrThrow("_id");
            } catch (Exception e) {
               return  cursor.getColumnIndexOrThrow("id");
            }
        }
    }

    /**
     * Creates a fragment for a certain position in the adapter.
     */
    public abstract Fragment createFragment(Context context, Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        Fragment result;
        if (hasValidCursor) {
            // clamp to the last available position
            if (position >= cursor.getCount()) {
                // With 5 rows, a request for position 7 builds the fragment for row 4.
                position = cursor.getCount() - 1;
            }
            cursor.moveToPosition(position);
            // createFragment reads the row the cursor is currently on.
            result = createFragment(context, cursor);
        } else {
            result = null;
        }

        return result;
    }

    public Fragment getCachedFragment(int position) {
        // The cache is filled only by instantiateItem. A miss builds a new fragment that is not
        // cached.
        Fragment result = (Fragment) fragmentCache.get(position, null);
        if (result == null) {
            result = getItem(position);
        }
        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry leaves the cache first. An IllegalStateException from the superclass is
        // ignored, so removal still completes.
        fragmentCache.remove(position);
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ise) {
        }
    }

    void setCursor(Context context, Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        // Valid only means non-null. An empty or closed cursor still counts.
        this.hasValidCursor = cursorPresent;
        this.context = context;
        this.idColumn = findIdColumn(cursor);
        // Each new cursor starts with an empty cache sized to its row count.
        fragmentCache = new SparseArray<Object>(getCount());
    }

    @Override
    public int getCount() {
        if (hasValidCursor) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // When the fragment is not cached, indexOfValue returns -1, which equals
        // PagerAdapter.POSITION_UNCHANGED.
        int index = fragmentCache.indexOfValue(object);
        return index < 0 ? index : fragmentCache.keyAt(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Throws rather than let the superclass build a fragment with no cursor or from the wrong
        // row.
        if (!hasValidCursor) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        Object object = super.instantiateItem(container, position);
        fragmentCache.put(position, object);
        return object;
    }
    
}

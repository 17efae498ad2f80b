/*
 * Serves a fixed list of item ids as a one-column cursor and can be written to and rebuilt from an
 * Android Parcel. The list is the caller's own Vector, so setId removes from that same list, and
 * createStorageItem builds a fresh cursor of the remaining ids on each call. writeToParcel and the
 * Parcel constructor must stay in step: superclass data first, then the ids as one long array.
 */
package com.gallavio.client.controller;

import app.android.CursorUtils;
import sqlite.CursorValueReader;
import app.search.media.MediaQuerySource;

import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.storage.Cursor2;

import java.util.Arrays;
import java.util.Vector;

/**
 * A QueryResultProvider whose result is a cursor built from a fixed list of item ids.
 *
 */
public class ItemIdArrayQueryResultProvider extends AndroidQueryResultProvider {

    private final Vector<Long> itemIds;

    public ItemIdArrayQueryResultProvider(Vector<Long> itemIds) {
        this.itemIds = itemIds;
    }

    public static Long[] boxLongArray(long[] l) {
        if(l == null) return null;
        Long[] newArray = new Long[l.length];
        for (int i = 0; i < l.length; i++) {
            newArray[i] = l[i];
        }
        return newArray;
    }

    /**
     * Null elements become nullvalue, so {5, null} with -1 gives {5, -1}; a null array returns
     * null.
     */
    public static long[] unboxLongArray(Long[] l, long nullvalue) {
        if(l == null) return null;
        long[] newArray = new long[l.length];
        for (int i = 0; i < l.length; i++) {
            newArray[i] = l[i] != null ? l[i] : nullvalue;
        }
        return newArray;
    }

    /**
     * The argument is a Long, so Vector.remove(Object) runs and removes the first element equal to
     * id, not the element at an index.
     */
    @Override
    public void setId(Long id) {
        super.setId(id);
        itemIds.remove(id);
    }

    @Override
    protected MediaQuerySource getQuerySource(Object inputValue) {
        return null;
    }

    /**
     * inputValue is not used; the cursor has one "_id" column and room for every current id.
     */
    @Override
    public Cursor2 createStorageItem(Object inputValue) {
        MatrixCursor cursor = new TypedMatrixCursor(
                new String[] { "_id" },
                new int[] { 1 },
                itemIds.size()
        );

        // Reusing one array is fine because MatrixCursor.addRow copies the values into its own
        // storage.
        Object[] values = new Object[1];
        for (Long itemId : itemIds) {
            values[0] = itemId;
            cursor.addRow(values);
        }
        // Leaves the cursor on the row whose _id equals getSortKey().
        CursorUtils.seekToIdInColumn(cursor, getSortKey(), "_id");
        return new CursorValueReader(cursor);
    }

    /**
     * Null ids are written as -1; the Parcel constructor keeps them as -1 rather than restoring
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        Long[] outArray = new Long[itemIds.size()];
        itemIds.toArray(outArray);
        dest.writeLongArray(unboxLongArray(outArray, -1));
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ItemIdArrayQueryResultProvider createFromParcel(Parcel p) {
            return new ItemIdArrayQueryResultProvider(p);
        }

        @Override
        public ItemIdArrayQueryResultProvider[] newArray(int size) {
            return new ItemIdArrayQueryResultProvider[size];
        }
    };

    /**
     * Reads the superclass data before the long array, matching the order of writeToParcel.
     */
    ItemIdArrayQueryResultProvider(Parcel p) {
        super(p);
        itemIds = new Vector<Long>();
        itemIds.addAll(Arrays.asList(boxLongArray(p.createLongArray())));
    }
}

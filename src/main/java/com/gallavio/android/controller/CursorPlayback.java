/*
 * Presents an Android Cursor as a Playback whose items are row ids paired with the owning
 * SyncSource. The id column is picked once at construction, and "id" is preferred over "_id".
 * getItem moves the shared cursor to the requested index. getItems walks every row and then moves
 * back to the earlier position. reset closes the cursor, so this instance must not be read
 * afterwards.
 */
package com.gallavio.android.controller;

import android.database.Cursor;

import app.plugins.SyncSource;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.Playback;

public class CursorPlayback extends Playback {

    private SyncSource owner;
    private final Cursor cursor;
    private String columnName;

    public CursorPlayback(Cursor cursor, SyncSource owner) {
        this.owner = owner;
        if (cursor.getColumnIndex("id") != -1) {
            columnName = "id";
        } else {
            columnName = "_id";
        }
        this.cursor = cursor;
        // A cursor sitting before the first row or after the last is moved to the first row, so
        // the recorded position starts at a real row.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            // Reset position
            cursor.moveToFirst();
            position = new Playback.Position(0, 0L);
        }
        position = new Playback.Position(cursor.getPosition(), 0L);
    }

    @Override
    public boolean removeItem(Long id, SyncSource syncSource) {
        return false;
    }

    @Override
    public void reset() {
        this.cursor.close();
    }

    @Override
    public ItemLocation getItem(Position position) {
        // A failed move, such as an index past the last row, gives ItemLocation.EMPTY without
        // reading any column.
        boolean moveSuccessful = cursor.moveToPosition(position.getIndex());
        if (!moveSuccessful) {
            return ItemLocation.EMPTY;
        }
        return new ItemLocation(cursor.getLong(cursor.getColumnIndexOrThrow(columnName)), owner);
    }

    @Override
    public ItemLocation[] getItems() {
        int size = size();
        int position = cursor.getPosition();
        int index = cursor.getColumnIndexOrThrow(columnName);
        ItemLocation[] items = new ItemLocation[size];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                items[i++] = new ItemLocation(cursor.getLong(index), owner);
            } while (cursor.moveToNext() && i < size);
        }
        cursor.moveToPosition(position);
        return items;
    }

    @Override
    public int size() {
        return cursor.getCount();
    }
}

/*
 * Turns a database Cursor into a series of TableRows for callers of RowEnumerator. The atFirst
 * flag records that nothing has been read yet, so the first nextElement moves to the first row and
 * each later call steps one row forward. readRow converts the current cursor row using the schema,
 * rewind and toString reset the flag, and close releases the cursor.
 */
package com.gallavio.contacts.storage;

import android.database.Cursor;

/**
 * An implementation of RowEnumerator backed by a Cursor.
 *
 * -Careful with manually moving the cursor around.
 */
class CursorRowEnumerator implements RowEnumerator {

    private Cursor cursor;
    private TableSchema schema;

    //the cursor is initialized before the first item
    private boolean atFirst = true;

    public CursorRowEnumerator(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }

    /**
     * Cursor column k is read as schema field k, so the query must return columns in schema field
     * order; SQL NULL leaves the field unset, and a type code other than 0, 1 or 2 throws
     * IllegalStateException.
     */
    public static TableRow readRow(Cursor cursor, TableSchema schema) {
        TableRow contact = new TableRow(schema);

        int k = 0;
        int cols = cursor.getColumnCount();
        int fields = schema.getFieldCount();
        for (k = 0; k < schema.getFieldCount(); ++k) {
            // field types: 0 string, 1 integer, 2 case insensitive text
            switch (schema.getFieldTypes()[k]) {
                case 0:
                case 2:
                    if (!cursor.isNull(k)) {
                        contact.putString(k, cursor.getString(k));
                    }
                    break;
                case 1:
                    if (!cursor.isNull(k)) {
                        contact.putLong(k, cursor.getLong(k));
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown field type " + schema.getFieldTypes()[k]);
            }
        }
        return contact;
    }

    /**
     * Returns null once the cursor cannot move, as on an empty result or after the last row, so
     * callers should check hasMoreElements first.
     */
    private TableRow fetchRow(int direction) {
        boolean success = false;
        if (atFirst) {
            success = cursor.moveToFirst();
            atFirst = false;
        } else {
            success = cursor.move(direction);
        }
        if (!success) {
            return null;
        }
        return readRow(cursor, schema);
    }

    /**
     * Setting atFirst makes the next fetch call moveToFirst again, so the first row is returned
     * once more.
     */
    public void rewind() {
        cursor.moveToFirst();
        atFirst = true;
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * With 3 rows, once positions 0, 1 and 2 are read the position is 2, equal to size - 1, so
     * this returns false; an empty cursor yields false even while atFirst is set.
     */
    @Override
    public boolean hasMoreElements() {
        boolean hasNext = false;
        int size = cursor.getCount();
        if (size > 0) {
            return atFirst || cursor.getPosition() < size - 1;
        }
        return hasNext;
    }

    @Override
    public TableRow nextElement() {
        return fetchRow(1);
    }

    /**
     * Walks every row from the start, then restores the saved position and atFirst so an
     * enumeration in progress continues where it was.
     */
    @Override
    public String toString() {
        int pos = cursor.getPosition();
        boolean wasAtFirst = atFirst;
        rewind();

        StringBuilder result = new StringBuilder();
        if (hasMoreElements()) {
            TableRow row = nextElement();
            TableSchema schema = row.getSchema();
            for (int k = 0; k < schema.getFieldCount(); ++k) {
                result.append(schema.getFieldName(k));
                if (k < schema.getFieldCount() - 1) {
                    result.append(", ");
                }
            }
            result.append(row);
            while (hasMoreElements()) {
                result.append(nextElement().toString());
            }
        }
        cursor.moveToPosition(pos);
        atFirst = wasAtFirst;
        //return a friendlier message ...
        if (result.toString().equals("")) {
            return "empty query result";
        } else {
            return result.toString();
        }
    }
}

package com.gallavio.client.controller;

import android.database.MatrixCursor;

/**
 * MatrixCursor that reports the column types given by the caller instead of deriving them from
 * stored values.
 */
public class TypedMatrixCursor extends MatrixCursor {
    private int[] columnTypes;

    public TypedMatrixCursor(String[] columnNames, int[] columnTypes, int initialCapacity) {
        super(columnNames, initialCapacity);

        this.columnTypes = columnTypes;
    }

    /**
     * @return the given column's type.
     *
     * @param columnIndex the zero-based index of the target column.
     */
    @Override
    public int getType(int columnIndex) {
        // columnTypes must have an entry for every column index used; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return columnTypes[columnIndex];
    }
}

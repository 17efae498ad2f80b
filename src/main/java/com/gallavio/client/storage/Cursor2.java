package com.gallavio.client.storage;

import java.io.Closeable;

/**
 * Cursor over the records of a table.
 *
 */
public interface Cursor2 extends Closeable {
    /**
     * @return the number of elements.
     */
    int getCount();

    /**
     * Close the cursor
     */
    @Override
    void close();
    /**
     * Checks for the next elements.
     * @return true or false
     */
    boolean hasMoreElements();

    /**
     * Move to the next element.
     * @return next record
     */
    Record nextElement();
}

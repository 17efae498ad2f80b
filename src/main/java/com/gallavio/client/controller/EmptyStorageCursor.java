package com.gallavio.client.controller;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;

/**
 * Implementation of an empty cursor over a set of records in the storage
 */
public class EmptyStorageCursor implements Cursor2 {
    /**
     * Always empty. Iteration ends immediately, nextElement returns null, count is zero, and close
     * has nothing to release.
     */
    @Override
    public boolean hasMoreElements() {
        return false;
    }

    @Override
    public Record nextElement() {
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public int getCount() {
        return 0;
    }
}

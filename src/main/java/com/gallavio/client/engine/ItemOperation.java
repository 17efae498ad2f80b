/*
 * Base for operations on one item, holding the table and sync source given at construction for
 * subclasses; each subclass defines process for an item id and priority.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;

import app.sync.model.SyncSource;

public abstract class ItemOperation {

    private final Table table;
    private final SyncSource source;

    public ItemOperation(Table table, SyncSource source) {
        this.table = table;
        this.source = source;
    }

    protected Table getTable() {
        return table;
    }

    protected SyncSource getSource() {
        return source;
    }

    public abstract void process(Long uniqueID, long priority);
}

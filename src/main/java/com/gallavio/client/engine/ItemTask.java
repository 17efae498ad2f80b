/*
 * Abstract base for work on one item, holding its id, its table and an optional listener;
 * subclasses supply execute2 and isFinished, and share a cancel flag and a lock object.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Table;

import app.sync.model.SyncSource;

public abstract class ItemTask {

    protected Long itemId;
    protected Table table;
    protected SyncSource listener;
    /**
     * Volatile, so a cancel set from another thread is seen by the running task without taking the
     * lock.
     */
    protected volatile boolean cancelled = false;
    protected final Object lock = new Object();

    public ItemTask(Long itemId, Table table) {
        this.itemId = itemId;
        this.table = table;
    }

    public Long getItemId() {
        return itemId;
    }

    public Table getTable() {
        return table;
    }

    public SyncSource getListener() {
        return listener;
    }

    public void setListener(SyncSource listener) {
        this.listener = listener;
    }

    public abstract boolean execute2();
    public abstract boolean isFinished();
}

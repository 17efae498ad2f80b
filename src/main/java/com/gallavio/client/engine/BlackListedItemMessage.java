/*
 * Bus message that carries a blacklisted Record and the SyncSource it belongs to; both fields are
 * final and are set once in the constructor.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Record;
import com.gallavio.util.bus.BusMessage;

import app.sync.model.SyncSource;

public class BlackListedItemMessage extends BusMessage {

    private final Record item;
    private final SyncSource source;

    public BlackListedItemMessage(Record item, SyncSource source) {
        this.item = item;
        this.source = source;
    }

    public Record getItem() {
        return item;
    }

    /**
     * Returns the SyncSource even though the getter is called getFile.
     */
    public SyncSource getFile() {
        return source;
    }
}

/*
 * Bundles several single-row metadata messages for one table and sync source, so they travel over
 * the bus as one message; the list is stored as passed, with no copy or checks.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

import app.plugins.SyncSource;

public class MetadataMultipleOperationsBusMessage extends BusMessage {

    private Table table;

    private SyncSource source;

    private List<MetadataBusMessage> messages;

    public MetadataMultipleOperationsBusMessage(Table table, SyncSource source, List<MetadataBusMessage> messages) {
        super();
        this.table = table;
        this.source = source;
        this.messages = messages;
    }

    public List<MetadataBusMessage> getMessages() {
        return messages;
    }

    public SyncSource getSource() {
        return source;
    }

    public Table getTable() {
        return table;
    }
}

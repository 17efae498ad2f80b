/*
 * Bus message describing one change to a table row from a sync source. It carries the operation
 * type and the row, its key, or both. getKey and getRow fill in whichever is missing, from the
 * row's id or by looking the key up in the table, and cache the result.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SyncSource;

public class MetadataBusMessage extends BusMessage implements TableEvent {

    private Table table;

    private int operationType;

    private SyncSource source;

    private Record row;
    private Object key;

    public MetadataBusMessage(Table table, SyncSource source, int operationType, Record row, Object key) {
        super();
        this.table = table;
        this.operationType = operationType;
        this.source = source;
        this.row = row;
        this.key = key;
    }

    public int getOperationType() {
        return operationType;
    }

    /**
     * Falls back to the row's id, so row must be set whenever key is null.
     */
    public Object getKey() {
        if (key == null) {
            key = row.getId();
        }
        return key;
    }

    public SyncSource getSource() {
        return source;
    }

    public Table getTable() {
        return table;
    }

    /**
     * A lookup that finds nothing leaves row null, so the next call searches again.
     */
    public Record getRow() {
        if (row == null) {
            row = MediaMetadataUtils.findItemByKey(key, table);
        }
        return row;
    }
}

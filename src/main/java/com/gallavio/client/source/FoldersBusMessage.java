/*
 * Carries a table, a position in it, a record and a value together as one bus message that is also
 * a table event.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

public class FoldersBusMessage extends BusMessage implements TableEvent {

    private Table table;
    private int position;
    private Record item;
    private Object value;

    public FoldersBusMessage(Table table, int position, Record item, Object value) {
        this.table = table;
        this.position = position;
        this.item = item;
        this.value = value;
    }
}

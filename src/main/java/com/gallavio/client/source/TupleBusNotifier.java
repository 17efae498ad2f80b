/*
 * Forwards storage table callbacks to the application bus as messages. Each callback logs a trace
 * line and builds a TableEvent through createMessage, passing the source, the table and a change
 * code. The codes are 0 for insert, 1 for update, 2 for delete and 3 for cleared. Each event is
 * posted cast to BusMessage.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

import java.util.List;

import app.bus.Bus;
import app.plugins.SyncSource;

public class TupleBusNotifier implements TableListener {
    protected SyncSource source;
    protected Table table;

    public TupleBusNotifier(SyncSource source, Table table) {
        this.source = source;
        this.table = table;
    }

    protected String logTag() {
        throw null;
    }

    protected TableEvent createMessage(SyncSource source, Table table, int change, Record record, Object key) {
        throw null;
    }

    @Override
    public void onRecordDeleted(Object key) {
        if (Logger.isLoggable(3)) {
            Logger.trace(this.logTag(), "Tuple deleted");
        }

        // A delete carries only the key and a null record, while inserts and updates carry the
        // record and a null key.
        TableEvent msg = this.createMessage(this.source, this.table, 2, null, key);
        Bus.post((BusMessage)msg);
    }

    @Override
    public void onCleared() {
        if (Logger.isLoggable(3)) {
            Logger.trace(this.logTag(), "Table reset");
        }

        // A reset carries neither a record nor a key.
        TableEvent msg = this.createMessage(this.source, this.table, 3, null, null);
        Bus.post((BusMessage)msg);
    }

    @Override
    public void onBulkApplied(List<Table.TableChange> changes) {
        // Each change is replayed through the single-record handlers, so a bulk of n changes posts
        // n separate messages; any type other than 0, 1 or 2 is skipped.
        for (Table.TableChange change : changes) {
            switch (change.getType()) {
                case 0:
                    this.onInserted(change.getRecord());
                    break;
                case 1:
                    this.onUpdated(change.getRecord());
                    break;
                case 2:
                    this.onRecordDeleted(change.getKey());
            }
        }

    }

    @Override
    public void onInserted(Record tuple) {
        if (Logger.isLoggable(3)) {
            Logger.trace(this.logTag(), "Tuple inserted");
        }

        TableEvent msg = this.createMessage(this.source, this.table, 0, tuple, null);
        Bus.post((BusMessage)msg);
    }

    @Override
    public void onUpdated(Record tuple) {
        if (Logger.isLoggable(3)) {
            Logger.trace(this.logTag(), "Tuple updated");
        }

        TableEvent msg = this.createMessage(this.source, this.table, 1, tuple, null);
        Bus.post((BusMessage)msg);
    }
}

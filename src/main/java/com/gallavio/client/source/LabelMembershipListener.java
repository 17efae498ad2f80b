/*
 * Posts a new LabelMembershipBusMessage on every kind of table change: a single insert, update or
 * delete, a bulk apply, or a clear. The message carries no detail of the change.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;

import java.util.List;

import app.bus.Bus;

public class LabelMembershipListener implements TableListener {

    private void notifyChange() {
        Bus.post(new LabelMembershipBusMessage());
    }

    @Override
    public void onRecordDeleted(Object key) {
        notifyChange();
    }

    @Override
    public void onCleared() {
        notifyChange();
    }

    @Override
    public void onBulkApplied(List<Table.TableChange> changes) {
        notifyChange();
    }

    @Override
    public void onInserted(Record item) {
        notifyChange();
    }

    @Override
    public void onUpdated(Record item) {
        notifyChange();
    }
}

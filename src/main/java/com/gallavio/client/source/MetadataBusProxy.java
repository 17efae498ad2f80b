/*
 * Forwards changes to a sync source's table to the message bus as MetadataBusMessage events.
 * Single changes go through createMessage, called by the TupleBusNotifier base. A bulk apply is
 * batched into one MetadataMultipleOperationsBusMessage posted through MessageBus.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

import java.util.ArrayList;
import java.util.List;

import app.bus.MessageBus;
import app.plugins.SyncSource;

public class MetadataBusProxy extends TupleBusNotifier {

    public MetadataBusProxy(SyncSource source, Table table) {
        super(source, table);
    }

    @Override
    public void onBulkApplied(List<Table.TableChange> changes) {
        List<MetadataBusMessage> bulkChanges = new ArrayList<MetadataBusMessage>();
        for (Table.TableChange change : changes) {
            Record item = change.getRecord();
            Object updateKey = change.getKey();

            // A change whose type is not 0, 1 or 2 is left out of the batch without any log.
            switch (change.getType()) {
                case 0:
                    // Types 0 and 1 carry the record and no key; type 2 carries only the change
                    // key.
                    bulkChanges.add(new MetadataBusMessage(table, source, 0,
                            item, null));
                    break;
                case 1:
                    bulkChanges.add(new MetadataBusMessage(table, source, 1,
                            item, null));
                    break;
                case 2:
                    bulkChanges.add(new MetadataBusMessage(table, source, 2,
                            null, updateKey));
                    break;

            }
        }
        // A bulk apply with no recognised change, such as an empty list or one with only unknown
        // types, posts nothing.
        if (bulkChanges.size() > 0) {
            MetadataMultipleOperationsBusMessage multipleOperationsMessage =
                    new MetadataMultipleOperationsBusMessage(table, source, bulkChanges);
            MessageBus.getInstance().post(multipleOperationsMessage);
        }
    }

    @Override
    protected TableEvent createMessage(SyncSource source, Table table, int type, Record item, Object updateKey) {
        return new MetadataBusMessage(table, source, type, item, updateKey);
    }

    @Override
    protected String logTag() {
        return "MetadataBusProxy";
    }

}

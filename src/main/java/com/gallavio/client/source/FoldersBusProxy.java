/*
 * Table listener that turns folder table changes into FoldersBusMessage events through the
 * TupleBusNotifier base, which is given no sync source, and logs under its own tag.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

import app.plugins.SyncSource;

public class FoldersBusProxy extends TupleBusNotifier {

    public FoldersBusProxy(Table table) {
        super(null, table);
    }

    @Override
    protected TableEvent createMessage(SyncSource source, Table table, int type, Record item, Object updateKey) {
        return new FoldersBusMessage(table, type, item, updateKey);
    }

    @Override
    protected String logTag() {
        return "FoldersBusProxy";
    }

}

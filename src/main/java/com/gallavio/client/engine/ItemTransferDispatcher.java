/*
 * Chooses and runs item status operations by numeric priority.
 */
package com.gallavio.client.engine;

import app.plugins.SourceManager;
import app.sync.model.SyncSource;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.upload.PendingUploadRepository;

public class ItemTransferDispatcher {

    private ItemOperation createOperation(long priority, Table table, SyncSource source) {

        ItemOperation operation = null;
        // Priority 5 maps to the illicit-status handler and 7 to the infected-upload handler; any
        // other value gives null, which dispatch then ignores.
        if (priority == 5L) {
            operation = new ItemUploadIllicitStatusHandler(table, source);
        } else if (priority == 7L) {
            operation = new InfectedUploadStatusHandler(table, source);
        }
        return operation;
    }

    public void startUpload(Long uniqueID, Table table, SyncSource source, PendingUploadRepository uploadRepository, SourceManager sourceManager) {
        // Starting an upload always goes through the fail-status handler with a fixed priority of
        // 3, independent of dispatch.
        new ItemUploadFailStatusHandler(table, source, uploadRepository, sourceManager)
                .process(uniqueID, 3L);
    }

    public void dispatch(Long uniqueID, long priority, Table table, SyncSource source) {
        ItemOperation operation = createOperation(priority, table, source);

        if (operation != null) {
            operation.process(uniqueID, priority);
        }
    }
}

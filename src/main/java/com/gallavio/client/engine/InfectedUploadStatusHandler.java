/*
 * Handles an item whose upload was reported as infected. It finds the record by id in the
 * operation's table, reads the record's name, removes the item from digital life through
 * MediaMetadataUtils, and then posts an InfectedItemMessage with that name and the operation's
 * source. The status value is only traced; it does not change what happens.
 */
package com.gallavio.client.engine;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

import app.bus.Bus;
import app.mediametadata.MediaMetadataUtils;
import app.sync.model.SyncSource;

public class InfectedUploadStatusHandler extends ItemOperation {

    public InfectedUploadStatusHandler(Table table, SyncSource source){
        super(table, source);
    }

    @Override
    public void process(Long id, long status) {
        AppLogger.traceWith("ItemUploadInfectedStatusHandler", () -> uploadStatusMessage(status));
        Record item = MediaMetadataUtils.findItemByKey(id, getTable());
        // For an unknown id, the handler only logs an error: nothing is removed and no message is
        // posted.
        if (item == null) {
            AppLogger.error("ItemUploadInfectedStatusHandler", "Can't find item with id: " + id);
            return;
        }

        String name = item.getString(item.getFieldIndex("name"));

        AppLogger.info("ItemUploadInfectedStatusHandler", () -> infectedItemMessage(name));

        // The item is removed before the message is posted, so receivers of InfectedItemMessage
        // see it already gone from the table.
        MediaMetadataUtils.removeFromDigitalLifeById(id, getTable());
        Bus.post(new InfectedItemMessage(name, getSource()));
    }

    private static String uploadStatusMessage(long status) {
        return "handleItemUploadStatus: " + status;
    }

    private static String infectedItemMessage(String name) {
        return "Item " + name + " is infected. Removing it from digital life";
    }
}

/*
 * Handles an illicit upload status for one item. It finds the item in the media table, logs its
 * name, removes it through removeFromDigitalLifeById, and posts an IllicitItemMessage with the
 * name and source on the bus. If the item is missing, the handler only logs it.
 */
package com.gallavio.client.engine;

import app.bus.Bus;
import app.mediametadata.MediaMetadataUtils;
import app.sync.model.SyncSource;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

public class ItemUploadIllicitStatusHandler extends ItemOperation {
    public ItemUploadIllicitStatusHandler(Table mediaTable, SyncSource source) {
        super(mediaTable, source);
    }

    private static String describeStatus(long statusCode) {
        return "handleItemUploadStatus: " + statusCode;
    }

    private static String missingItemMessage(Long itemId) {
        return "Can't find item with id: " + itemId;
    }

    private static String illicitItemMessage(String name) {
        return "Item " + name + " is illicit. Removing it from digital life";
    }

    @Override
    public void process(Long itemId, long statusCode) {
        AppLogger.traceWith("ItemUploadIllicitStatusHandler", () -> describeStatus(statusCode));
        Record item = MediaMetadataUtils.findItemByKey(itemId, getTable());

        if (item == null) {
            AppLogger.errorWith("ItemUploadIllicitStatusHandler", () -> missingItemMessage(itemId));
            return;
        }
        // The name is read from the record before the removal, so both the log line and the bus
        // message can carry it.
        String itemName = item.getString(item.getFieldIndex("name"));
        AppLogger.info("ItemUploadIllicitStatusHandler", () -> illicitItemMessage(itemName));
        MediaMetadataUtils.removeFromDigitalLifeById(itemId, getTable());
        IllicitItemMessage message = new IllicitItemMessage(itemName, getSource());
        Bus.post(message);
    }
}

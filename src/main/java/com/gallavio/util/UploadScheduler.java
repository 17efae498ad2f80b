package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUploadFactory;

import java.util.List;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

/**
 * Queues uploads for items that exist only on the device, so that actions needing the server's
 * copy (albums, sharing, casting) can go on once they are uploaded.
 */
public class UploadScheduler {

    private static final String TAG_LOG = "UploadScheduler";

    private final Controller controller;

    public UploadScheduler(Controller controller) {
        this.controller = controller;
    }

    /**
     * True when at least one of the items has no copy on the server yet (no guid).
     */
    public boolean isNotInList(List<Long> itemIds, SyncSource source) {
        for (Long itemId : itemIds) {
            Record item = MediaMetadataUtils.findItemByKey(itemId, source.getTable());
            if (item != null && !item.hasValue(item.getColumnIndex("guid"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each item without a server copy gets a manual upload; an item too large to upload is logged
     * and skipped.
     */
    public void scheduleUploads(List<Long> itemIds, SyncSource source) {
        for (Long itemId : itemIds) {
            Record item = MediaMetadataUtils.findItemByKey(itemId, source.getTable());
            if (item == null || item.hasValue(item.getColumnIndex("guid"))) {
                continue;
            }
            try {
                controller.getUploadService().insert(
                        PendingUploadFactory.createForcedUpload(item, source.getId(), false));
            } catch (ItemIsOversizeException e) {
                Logger.errorWithCause(TAG_LOG, () -> "Item " + itemId + " is too large to upload", e);
            }
        }
    }
}

/*
 * Handles a failed upload status for one media item. It looks the item up in the media table,
 * stores the status code on it, and asks UploadPermanentErrorHandler whether the error count now
 * means the item should be skipped. If it should not be skipped, a fresh PendingUpload is built
 * and inserted into the repository so the upload is tried again. Items that are missing, or that
 * have no local path, are only logged.
 */
package com.gallavio.client.engine;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SourceManager;
import app.sync.model.SyncSource;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;

public class ItemUploadFailStatusHandler extends ItemOperation {
    private final PendingUploadRepository uploader;
    private final SourceManager uploadPolicy;

    public ItemUploadFailStatusHandler(
        Table mediaTable,
        SyncSource source,
        PendingUploadRepository uploader,
        SourceManager uploadPolicy
    ) {
        super(mediaTable, source);
        this.uploader = uploader;
        this.uploadPolicy = uploadPolicy;
    }

    private static String describeStatus(long statusCode) {
        return "handleItemUploadStatus: " + statusCode;
    }

    private static String missingItemMessage(Long itemId) {
        return "Can't find item with id: " + itemId;
    }

    private static String notLocalItemMessage(Long itemId) {
        return String.format("Cannot re-upload the item %s because the item is not local", itemId);
    }

    private static String rescheduleMessage(Long itemId) {
        return String.format("Going to reschedule item %s for upload since the async upload failed", itemId);
    }

    private static String oversizeMessage() {
        return "Item will be skipped due to it's size";
    }

    private static String metadataUpdateFailedMessage() {
        return "Cannot update item metadata";
    }

    /**
     * Writes statusCode into the upload_content_status column through a new record made for the
     * item's key, so the update sets only that column. Any exception is logged and swallowed, so
     * process still goes on to the retry decision when the status could not be stored.
     */
    private void updateContentStatus(Record item, long statusCode) {
        try {
            getTable().open();
            Record update = getTable().newRecordForKey(item.getKey());
            update.setLong(getTable().getColumnIndex("upload_content_status"), statusCode);
            getTable().updateRecord(update);
        } catch (Exception error) {
            AppLogger.errorWithCause(
                    "ItemUploadFailStatusHandler",
                    ItemUploadFailStatusHandler::metadataUpdateFailedMessage,
                    error);
        }
    }


    @Override
    public void process(Long itemId, long statusCode) {
        AppLogger.traceWith("ItemUploadFailStatusHandler", () -> describeStatus(statusCode));
        Record item = MediaMetadataUtils.findItemByKey(itemId, getTable());

        if (item == null) {
            AppLogger.errorWith("ItemUploadFailStatusHandler", () -> missingItemMessage(itemId));
            return;
        }

        // Without a local path there is nothing to upload again, so the method returns before the
        // status is even recorded.
        if (!MediaMetadataUtils.hasLocalPath(item)) {
            AppLogger.errorWith("ItemUploadFailStatusHandler", () -> notLocalItemMessage(itemId));
            return;
        }

        updateContentStatus(item, statusCode);
        // The value from getIconSize is used twice: to look up the source through uploadPolicy and
        // to build the pending upload.
        int uploadLimit = MediaMetadataUtils.getIconSize(item);

        UploadPermanentErrorHandler decision = new UploadPermanentErrorHandler(
                itemId,
                uploadPolicy.getSourceById(uploadLimit)
        );

        // True means the item is skipped, so no PendingUpload is created and the method ends.
        boolean shouldSkip = decision.incrementErrors();

        if (!shouldSkip) {
            AppLogger.info("ItemUploadFailStatusHandler", () -> rescheduleMessage(itemId));
            try {
                PendingUpload pendingUpload = PendingUploadFactory.createPendingUpload(item, uploadLimit);
                uploader.insert(pendingUpload);
            } catch (ItemIsOversizeException err) {
                AppLogger.errorWith("ItemUploadFailStatusHandler", ItemUploadFailStatusHandler::oversizeMessage);
            }
        }

    }


}

/*
 * Asks the server to validate local items and acts on each returned status. call queries the
 * source table for items to check and parses each record's GUID into a numeric id. It sends the
 * ids to the media API in one request, then passes each result to validateItem. validateSingleItem
 * does the same for one given id. validateItem stores the status code on the local record and
 * either reports that a refresh is needed or hands the item to ItemTransferDispatcher. Errors are
 * logged and never thrown to the caller.
 */
package com.gallavio.client.controller;

import app.media.MediaApi;
import app.plugins.SourceManager;
import app.plugins.SyncSource;

import com.gallavio.client.engine.ItemTransferDispatcher;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.media.model.ItemValidationStatus;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.mediametadata.MediaMetadataUtils;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Task used to validate local items on the server side
 * 
 */
public class ItemValidationTask implements Callable<Boolean> {

    private final PendingUploadRepository uploadService;
    private final SourceManager validationSettings;
    private final MediaApi validationService;
    private final SyncSource source;

    public ItemValidationTask(
            final SyncSource source,
            final MediaApi validationService,
            final PendingUploadRepository sync,
            final SourceManager plugin) {
        this.source = source;
        this.validationService = validationService;
        this.uploadService = sync;
        this.validationSettings = plugin;
    }

    /**
     * A null cursor, which queryItemsToValidate returns after a failed query, gives an empty list.
     * A GUID that is not a number throws NumberFormatException, and call's catch logs it.
     */
    private List<Long> collectItemIds(Cursor2 items) {
        List<Long> toValidate = new ArrayList<Long>();

        while (items != null && items.hasMoreElements()) {
            Record item = items.nextElement();
            String guid = MediaMetadataUtils.getGuid(item);
            toValidate.add(Long.valueOf(guid));
        }
        return toValidate;
    }

    /**
     * Maps the server's one-letter status to the numeric code stored locally; null or blank counts
     * as "U", so it gives 2. For example, "C" gives 6.
     */
    public static long statusToCode(String status) {

        if (StringUtil.isBlank(status)) {
            status = "U";
        }

        if ("U".equals(status)) {
            return 2L;
        } else if ("V".equals(status)) {
            return 4L;
        } else if ("A".equals(status)) {
            return 8L;
        } else if ("C".equals(status)) {
            return 6L;
        } else if ("I".equals(status)) {
            return 5L;
        } else if ("X".equals(status)) {
            return 7L;
        } else if ("F".equals(status)) {
            return 3L;
        } else {
            // This exception propagates through validateItem to the catch in call or
            // validateSingleItem, ending that run.
            throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    /**
     * Validates one item by updating its status and decides what to do based on status. Launches the upload if the item
     * shows as failed before returning.
     * 
     * @param item the validation status returned by the server
     * @return true if the items should be refreshed
     */
    private boolean validateItem(ItemValidationStatus item) {
        long status = statusToCode(item.getStatus());
        Table table = source.getTable();
        // The server result carries the server id, so the local record is found by that id and its
        // table key is used for the update.
        Long forItem = (Long) MediaMetadataUtils.findItemById(item.getId(), table).getKey();
        app.sync.model.SyncSource src = source.getSource();

        updateItemStatus(forItem, status);
        // Only "V" and "A" ask for a refresh. "F" starts a new upload, and any other status goes
        // to the dispatcher with its code, for example "I" with 5.
        if ("V".equals(item.getStatus())
                || "A".equals(item.getStatus())) {
            // File validated, can stop here.
            return true;
        } else {
            ItemTransferDispatcher dispatcher = new ItemTransferDispatcher();

            if ("F".equals(item.getStatus())) {
                dispatcher.startUpload(forItem, table, src, uploadService, validationSettings);
            } else {
                dispatcher.dispatch(forItem, status, table, src);
            }
            // either way, no need to refresh
            return false;
        }
    }

    private static String computeItemsFailedMessage() {
        return "Failed to compute items to validate";
    }

    private static String queryFailedMessage() {
        return "Cannot query items to validate";
    }

    private static String itemFailedMessage() {
        return "Failed to compute item to validate";
    }

    private static String metadataFailedMessage() {
        return "Cannot update item metadata";
    }

    /**
     * Queries the given table for elements that need to be validated.
     */
    private Cursor2 queryItemsToValidate(Table table) {
        Cursor2 items = null;
        TableFilter filter = table.newChange();
        // The two conditions use codes 4 and 8, the values statusToCode gives for "V" and "A".
        filter.addCondition(
                table.getColumnIndex("upload_content_status"),
                false,
                0,
                4L);

        filter.addCondition(
                table.getColumnIndex("upload_content_status"),
                false,
                0,
                8L);
        try {
            table.open();
            items = table.queryFiltered(filter);
        } catch (Exception e) {
            Logger.errorWithCause("ContentValidation", () -> queryFailedMessage(), e);
        }
        return items;
    }

    /**
     * Updates the item status
     */
    private void updateItemStatus(Long forItem, long status) {
        Table table = source.getTable();
        try {
            table.open();
            final Record updated = table.newRecordForKey(forItem);
            updated.setField(
                    table.getColumnIndex("upload_content_status"), status);
            table.updateRecord(updated);
        } catch (Exception e) {
            Logger.errorWithCause("ContentValidation", () -> metadataFailedMessage(), e);
        }
    }

    @Override
    public Boolean call() throws Exception {
        List<ItemValidationStatus> status = null;
        Table table = source.getTable();
        boolean shouldRefresh = false;
        // try-with-resources skips close when the cursor is null, so a failed query reaches the
        // empty-list check.
        try (Cursor2 items = queryItemsToValidate(table)) {
            List<Long> toValidate = collectItemIds(items);
            // Returning early avoids a server call when nothing needs validating.
            if (toValidate.size() == 0) {
                return false;
            }
            status = validationService.validateItems(toValidate);

            for (ItemValidationStatus item : status) {
                boolean refresh = validateItem(item);
                // The flags are ORed, so one item asking for a refresh is enough. If a later item
                // throws, the value gathered so far is still returned after the catch.
                shouldRefresh = shouldRefresh || refresh;
            }
        } catch (Exception e) {
            Logger.errorWithCause("ContentValidation", () -> computeItemsFailedMessage(), e);
        }
        return shouldRefresh;

    }

    public boolean validateSingleItem(Long id) {
        boolean shouldRefresh = false;
        List<ItemValidationStatus> status = null;
        try {
            List<Long> toValidate = new ArrayList<Long>();
            toValidate.add(id);
            status = validationService.validateItems(toValidate);

            // An empty response leaves the result false, and only the first status returned is
            // used.
            if (status.size() > 0) {
                boolean refresh = validateItem(status.get(0));
                shouldRefresh = shouldRefresh || refresh;
            }
        } catch (Exception e) {
            Logger.errorWithCause("ContentValidation", () -> itemFailedMessage(), e);
        }
        return shouldRefresh;
    }

}

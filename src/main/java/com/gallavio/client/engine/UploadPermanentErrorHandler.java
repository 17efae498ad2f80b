package com.gallavio.client.engine;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.Logger;

import app.bus.MessageBus;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

/**
 * Handles to blacklist items that cannot be uploaded by the client for some reason.
 * This class will increment the upload permanent errors on the item when it gets a non temporary error when uploading. 
 * Once a certain number of upload permanent errors is reached the item gets removed from digital life.
 */
public class UploadPermanentErrorHandler {

    private static final String TAG_LOG = "UploadPermanentErrorHandler";

    private final Long itemId;
    private final SyncSource account;
    private final Table table;

    public UploadPermanentErrorHandler(Long itemId, SyncSource account) {
        this.itemId = itemId;
        this.account = account;
        // The table comes from the account, so errors are counted in that account's item table.
        this.table = account.getTable();
    }

    /**
     * Creates and post the message to notify the app the item has ben blacklisted.
     *
     * @param item ({@link Record}) the blacklisted one
     */
    private void generateBlackListedEvent(Record item) {

        Logger.traceWith(TAG_LOG, ()-> blackListedEventTag());
        BlackListedItemMessage message = new BlackListedItemMessage(item, account.getSource());
        MessageBus.getInstance().post(message);
    }

    private static String blackListedEventTag(){
        return "generateBlackListedItemEvent";
    }

    private static String maxErrorsMessage(Record item){
        return "An item has reached max upload errors "+ MediaMetadataUtils.getItemName(item);
    }

    private static String incrementErrorMessage(){
        return "Cannot increment upload permanent errors";
    }

    public boolean incrementErrors(){
        // This is a regular permanent error. Blacklisting happens only once the count reaches the
        // threshold.
        return incrementPermanentErrors(false);
    }
    /**
     * Increments the number of upload errors of an item or directly blacklist it.
     * In case we reached the max errors threshold we remove the item from digital life.
     *
     * @param forceBlacklist flag to ignore the permanent error count and set it to the infinite value
     * @return TRUE if the item got blacklisted
     */
    public boolean incrementPermanentErrors(boolean forceBlacklist) {

        // Returns false when no record exists for itemId or when any step throws.
        boolean result = false;
        Cursor2 cursor = null;
        try {
            // Get the current number of upload errors for the item
            table.open();
            TableFilter filter = table.newChangeFor(itemId);
            cursor = table.queryFiltered(filter);

            int errorsColumnIndex = table.getColumnIndex("upload_permanent_errors");
            if (cursor.hasMoreElements()) {
                Record item = cursor.nextElement();
                // A null count is treated as 0.
                long upErrors = item.isFieldNull(errorsColumnIndex) ?
                        0 : item.getLongField(errorsColumnIndex).longValue();

                // Increment the upload errors and save the value
                Record newTuple = table.newRecordForKey(itemId);
                // Forcing stores Long.MAX_VALUE, so the threshold check below always passes. The
                // count is saved before that check, so it persists even if the removal fails.
                upErrors = forceBlacklist ? Long.MAX_VALUE : upErrors + 1;
                newTuple.setLongField(errorsColumnIndex, upErrors);
                table.updateRecord(newTuple);

                // It is time to blacklist the item
                if (upErrors >= 3) {
                    Logger.infoWith(TAG_LOG, ()->maxErrorsMessage(item));

                    // Remove from digital life
                    MediaMetadataUtils.removeFromDigitalLife(item, table);

                    // Generate a message for the UI
                    generateBlackListedEvent(item);
                    result = true;
                }
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, ()->incrementErrorMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}

/*
 * Scans one MediaStore collection for rows added or modified since a stored time mark, and hands
 * each one to a LocalItemHandler for auto import. call queries the rows in ascending modification
 * order and checks each one for validity. It sends recently modified rows to handleNewItem, and
 * rows added after the mark but last modified before it to handleOldItem. It then advances the
 * mark and may flag trouble that has been pending too long. Imports are subscribed without
 * waiting, so call returns before they finish.
 */
package app.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalFileItem;
import com.gallavio.storage.LocalItem;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.mediametadata.MediaMetadataUtils;
import app.troubleshooting.TroubleshootingStatusMonitor;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Handles the local items of a content URI that were added or modified since the last import.
 */
public abstract class MediaImportTask implements Callable<Boolean> {

    private final int version = 12;
    protected final Context context;
    protected final Controller controller;

    public MediaImportTask(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    protected abstract boolean isAllowedItem(Cursor itemCursor);

    protected abstract String[] getProjection();

    protected abstract int getBatchSize();

    protected abstract Uri getContentUri();

    /**
     * SIZE and DATA are MediaStore.MediaColumns names that the image, video and file column sets
     * share, so this default fits any subclass that projects them. A zero size or a null path
     * marks the row invalid.
     */
    protected boolean isInvalidItem(Cursor itemCursor) {
        long size = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
        String path = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        boolean result= (size==0) || (path==null);
        if(result){
            Logger.debugWith("ImportHandler", () -> getNotValidMessage(path));
        }
        return result;
    }

    //Handles an item added after the last import but modified before it:
    //the handler stays disabled and reuses the stored record of a matching old item
    private void handleOldItem(Cursor itemCursor) {
        LocalItemHandler handler= new LocalItemHandler(getSourceHandler(), context);
        handler.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Only use URIs
            long id = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            Uri uri = Uri.withAppendedPath(getContentUri(), String.valueOf(id));
            long itemSize = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
            // The display name comes from the app settings of the Controller singleton, not from
            // the controller field, and it is matched by findOldItem as the native folder name.
            String oldNativeName = Controller.getInstance().getAppSettings().getDisplayName(uri);
            final Record oldItem = findOldItem(getSourceHandler().getTable(), oldNativeName, itemSize);
            // The retrieval callback ignores the item and the table and returns the record found
            // above, which may be null.
            handler.setLocalItemTupleRetrieval((item, table) -> keepItem(oldItem, item, table));

            // The import is subscribed and left running, and its errors are only logged. markDirty
            // resets dirty_content to 0 on the record it is given.
            handler.importUri(uri, LocalItemHandler.OperationType.Auto, (item) -> markDirty(item))
                    .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
        } else {
            String itemPath = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            // Before Android Q, a row with no path or whose file is gone is ignored without
            // logging.
            if (itemPath != null) {
                File itemFile = new File(itemPath);
                if (itemFile.exists()) {
                    // findOldFile matches by parent folder and size, and the tuple is then built
                    // from that old file rather than from the new one.
                    final File oldItem = findOldFile(getSourceHandler().getTable(), itemFile);
                    handler.setLocalItemTupleRetrieval((item, table) -> createFileTuple(oldItem, item, table));
                    handler.importFile(itemFile, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer())
                            .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
                }
            }
        }
    }

    //Looks for a stored item in the same parent folder and with the same size
    //whose file no longer exists
    private File findOldFile(Table itemsTable, File newFile) {
        Cursor2 cursor = null;
        try {
            itemsTable.open();

            String[] columns = new String[] { "item_path" };
            Map<String, String> selection = null;
            // LIKE with the parent path wrapped in % matches any stored path that contains it. For
            // example, parent /sdcard/DCIM also matches /sdcard/DCIM/Camera/x.jpg. The size must
            // equal the new file's length in bytes.
            String whereClause = "item_path LIKE ? AND size = ?";
            String[] whereParameters = new String[] {
                    "%" + newFile.getParent() + "%",
                    String.valueOf(newFile.length()),
            };
            String orderBy = null;
            String idColumn = null;
            boolean rfc2445Format = true;

            cursor = itemsTable.searchRecords(
                    columns,
                    selection,
                    whereClause,
                    whereParameters,
                    orderBy,
                    idColumn,
                    null,
                    null,
                    null,
                    rfc2445Format);

            // Rows whose file still exists, or whose path cannot be derived, are passed over. The
            // first candidate whose file is missing is returned, and null when none qualifies.
            while (cursor.hasMoreElements()) {
                String candidateFileName = MediaMetadataUtils.getItemPath(cursor.nextElement());
                if (candidateFileName != null) {
                    File candidateFile = new File(candidateFileName);
                    if (!candidateFile.exists()) {
                        return candidateFile;
                    }
                }
            }

            return null;
        } catch (Exception ex) {
            Logger.errorWithCause("ImportHandler", MediaImportTask::getOldFileNameError, ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //Looks for a stored item with the same native folder name and size
    private Record findOldItem(final Table itemsTable, String oldNativeName, Long itemSize) {
        Cursor2 cursor = null;
        try {
            itemsTable.open();

            String[] columns = null; //Get all columns
            Map<String, String> selection = null;
            // Both values must match exactly; the size is passed as its decimal string, so 2048
            // becomes "2048".
            String whereClause = "native_folder_name = ? AND size = ?";
            String[] whereParameters = new String[] {
                    oldNativeName,
                    itemSize.toString(),
            };
            String orderBy = null;
            String idColumn = null;
            boolean rfc2445Format = true;

            cursor = itemsTable.searchRecords(
                    columns,
                    selection,
                    whereClause,
                    whereParameters,
                    orderBy,
                    idColumn,
                    null,
                    null,
                    null,
                    rfc2445Format);

            // Only the first matching record is used, even when several share the same name and
            // size.
            return cursor.hasMoreElements() ? cursor.nextElement() : null;
        } catch (Exception ex) {
            Logger.errorWithCause("ImportHandler", MediaImportTask::getOldUriError, ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //Age after which an invalid item is skipped instead of being retried
    protected long getAgeThreshold() {
        return TimeUnit.MINUTES.toMillis(1);
    }

    private boolean isOlderThanThreshold(Cursor itemCursor) {
        // DATE_ADDED is in seconds, so it is scaled to milliseconds first. For example, a row
        // added 90 s ago gives 90,000 ms, which is above the 60,000 ms default, so the row counts
        // as old.
        long addedDate = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)) * 1000L;
        return System.currentTimeMillis() - addedDate > getAgeThreshold();
    }

    @Override
    public Boolean call() {
        // The stored mark is in milliseconds while MediaStore dates are in seconds, so it is
        // divided by 1000; for example, 5,500 ms becomes 5 s.
        int lastImportSec = (int) (getLastImportTime()/1000L);
        String[] selectionArgs= new String[] { String.valueOf(lastImportSec),String.valueOf(lastImportSec) };
        // The query takes rows added or modified after the mark, in ascending modification order.
        // try-with-resources closes the cursor on every exit.
        try (Cursor cursor = this.context.getContentResolver().query(
                getContentUri(),
                getProjection(),
                MediaStore.Images.Media.DATE_ADDED + " > ? OR " + MediaStore.Images.Media.DATE_MODIFIED + " > ?",
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " ASC" //process items in chronological order
        )) {
            // A null cursor counts as nothing to reschedule and leaves the mark unchanged.
            if (cursor == null) {
                return false;
            }

            long lastModified = 0;
            // errorDate collects the earliest timestamp of a row that handleNewItem imported;
            // Long.MAX_VALUE means none.
            long errorDate = Long.MAX_VALUE;
            boolean skippedItems = false;
            while (cursor.moveToNext()) {
                if (isInvalidItem(cursor)) {
                    //Item not valid
                    Logger.info("ImportHandler", MediaImportTask::getInvalidItemMessage);
                    // A recent invalid row stops the scan and reports a reschedule, leaving the
                    // remaining rows unprocessed in this pass. An older invalid row is passed over
                    // without advancing lastModified.
                    if (!isOlderThanThreshold(cursor)) {
                        //Not too old yet: will need a further iteration
                        Logger.info("ImportHandler", MediaImportTask::getRescheduleMessage);
                        skippedItems = true;
                        break;
                    } else {
                        //The media create event is too old
                        Logger.info("ImportHandler", MediaImportTask::getSkippedOldMessage);
                    }
                } else {
                    long added = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    // With mark 100: a row added 150 and modified 150 goes to handleNewItem as
                    // new. A row added 90 and modified 120 goes there as a modification. A row
                    // added 150 and modified 80 goes to handleOldItem.
                    if (modified > lastImportSec) {
                        boolean isNew = added >= modified;
                        if (handleNewItem(cursor, isNew)) {
                            Logger.info("ImportHandler", MediaImportTask::getHandledMessage);
                            // Only rows that handleNewItem actually imports count toward
                            // errorDate, and each uses the later of its two timestamps.
                            errorDate = Math.min(errorDate, Math.max(added, modified));
                        }
                    } else {
                        handleOldItem(cursor);
                    }
                    // Rows handled by handleOldItem advance lastModified too, through their added
                    // time.
                    lastModified = Math.max(lastModified, Math.max(added, modified));
                }
            }
            if (lastModified > 0) {
                // After a reschedule, the mark is set one second below the newest processed
                // timestamp. With lastModified 200 it becomes 199, so the next query's > 199 still
                // returns rows stamped 200. The mark is also capped at the current time, so
                // future-dated rows cannot push it ahead.
                long modifiedSec = skippedItems ? (lastModified - 1) : lastModified; //so that items with the same timestamp are queried again
                long nowSec = (System.currentTimeMillis()/1000L);
                setLastImportTime(Math.min(modifiedSec, nowSec) * 1000L);
            }

            // With errorDate 1,000 s and now 50,000 s, delta is 49,000. That is above the 43,200 s
            // twelve-hour limit, so the error is logged and
            // TroubleshootingStatusMonitor.markUiVisible is called. A negative delta is clamped to
            // 0.
            if ((errorDate < Long.MAX_VALUE) && (errorDate > 0)) {
                long nowSec = (System.currentTimeMillis()/1000L);
                long delta = Math.max(nowSec - errorDate, 0L);
                long limit = TimeUnit.HOURS.toSeconds(12);

                //Items have been pending for too long: report the trouble
                if (delta > limit) {
                    Logger.errorWith("ImportHandler", () -> getTroubleMessage(delta, limit));
                    TroubleshootingStatusMonitor.getInstance().markUiVisible();
                }
            }

            // True only when a recent invalid row stopped the scan.
            return skippedItems;
        }
    }

    private static String getTroubleMessage(long delta, long limit) {
        return "Detected new auto import trouble (elapsedTime=" + delta + ", threshold="+ limit + ")";
    }

    private static String getHandledMessage() {
        return "Item properly handled, added or updated";
    }

    private static String getRescheduleMessage() {
        return "Item is temporarily invalid -> work will be rescheduled";
    }

    private static String getSkippedOldMessage() {
        return "Item is old -> skipped";
    }

    private static String getInvalidItemMessage() {
        return "Found invalid item";
    }


    private MediaSourcePlugin getSourceHandler() {
        // The getBatchSize value is the key handed to the task queue's getPlugin, and the result
        // is cast to MediaSourcePlugin.
        return (MediaSourcePlugin) controller.getTaskQueue().getPlugin(getBatchSize());
    }

    private long getLastImportTime() {
        // The mark is stored per content URI string, so the image, video and file tasks each keep
        // their own mark.
        return controller
                .getSourceFactory()
                .getLastSyncTime(getContentUri().toString());
    }

    private void setLastImportTime(long value) {
        controller
                .getSourceFactory()
                .saveLastSyncTime(getContentUri().toString(), value);
    }

    private boolean handleNewItem(Cursor itemCursor, boolean isNewItem) {
        Logger.info("ImportHandler", () -> getHandlingMessage(isNewItem));

        // A modified row that is not allowed is still imported, but with the handler disabled;
        // only new rows are dropped.
        boolean enqueue = this.isAllowedItem(itemCursor);
        if(isNewItem && !enqueue) {
            //New items that are not allowed are skipped
            Logger.info("ImportHandler", MediaImportTask::getSkippingMessage);
            return false;
        }

        LocalItemHandler handler= new LocalItemHandler(getSourceHandler(), context);
        handler.setEnabled(enqueue);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Only use URIs
            long id = itemCursor.getLong(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            Uri uri = Uri.withAppendedPath(getContentUri(), String.valueOf(id));
            Logger.info("ImportHandler", () -> getHandlingUriMessage(uri));
            handler
                    .importUri(uri, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer())
                    .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
            // On Android Q and later the result is true as soon as the import is subscribed,
            // without waiting for it to succeed.
            return true;
        } else {
            //Work on files until Q
            String itemPath = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            if (itemPath == null) {
                // Before Android Q, a null path or a missing file is logged as an error and
                // returns false, which keeps the row out of errorDate.
                Logger.errorWith("ImportHandler", MediaImportTask::getNullPathMessage);
                return false;
            } else {
                File itemFile = new File(itemPath);
                if (!itemFile.exists()) {
                    Logger.errorWith("ImportHandler", () -> getMissingFileMessage(itemPath));
                    return false;
                } else {
                    Logger.info("ImportHandler", () -> getHandlingPathMessage(itemPath));
                    handler
                            .importFile(itemFile, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer())
                            .subscribe(RxUtils.nothingConsumer(), RxUtils.logError);
                    return true;
                }
            }
        }
    }

    /**
     * Ignores the new item and the table, so the import reuses the stored record found by
     * findOldItem.
     */
    private static Record keepItem(final Record oldItem, LocalItem item, Table table) {
        return oldItem;
    }

    /**
     * Sets dirty_content to 0 on the imported record and returns Kotlin's Unit, which is the value
     * the lambda yields.
     */
    private static Unit markDirty(Record item) {
        item.setLongField(
                item.getColumnIndex("dirty_content"),
                0L);
        return Unit.INSTANCE;
    }

    /**
     * Builds the tuple from the old file found by findOldFile instead of from the new item.
     */
    private static Record createFileTuple(File oldFile, LocalItem item, Table table) {
        return new LocalFileItem(oldFile).createTuple(table);
    }

    private String getHandlingMessage(boolean isNewItem) {
        return "Handling local item. isNewItem=" + isNewItem + "." +"plugin id=" + this.getBatchSize();
    }

    private static String getSkippingMessage() {
        return "Skipping new local item";
    }

    private static String getHandlingPathMessage(String itemPath) {
        return "Handling local item " + itemPath;
    }

    private static String getMissingFileMessage(String itemPath) {
        return "Error handling new local item: " + itemPath + " does not exists";
    }

    private static String getNullPathMessage() {
        return "Error handling new local item: path is null";
    }

    private static String getHandlingUriMessage(Uri uri) {
        return "Handling local item " + uri;
    }

    private static String getOldFileNameError() {
        return "Failed to infer old file name";
    }

    private static String getOldUriError() {
        return "Failed to infer old uri";
    }

    //Masks the part of the path before the file name
    private String maskPath(String path) {
        try {
            int last = path.lastIndexOf(File.separatorChar);
            return "***" + path.substring(last);
        } catch (Throwable error) {
            return null;
        }
    }

    private String getNotValidMessage(String path) {
        // A path that cannot be masked, or a null one, shows up as "null" inside the quotes.
        return "Item \"" + maskPath(path) + "\" not valid";
    }

}

/*
 * Selects media records of one sync source that can give up their local copies, clears their local
 * path fields and reports how many items and bytes that covers. Candidates come from
 * queryItemsToDelete, and any guid listed in the server's changes since the source's anchor is
 * excluded. cleanUpSource does the work in one call and clears records accepted by the ItemFilter.
 * The two-step path works differently: collectDeleteBatch returns file URIs paired with their
 * records, and the supplier from createDeleteTask later clears those records in one table batch.
 * Both paths then recompute the candidate size against the configured threshold and may show a
 * critical notification.
 */
package com.gallavio.client.controller;

import android.net.Uri;
import android.os.Build;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.dialog.PlatformLocator;
import app.dialog.PreferenceStore;
import app.welleza.WelleZaViewModel;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import app.sapi.SyncAnchor;
import functional.BundleSupplier;

/**
 * Main controller for Space Saver functionality.
 * Handles calculation of space to free and processing of deletion operations.
 */
public class SpaceSaverController {

    static final String TAG_LOG = "SpaceSaverController";
    
    private final SyncSource source;
    private final ItemFilter itemFilter;

    public SpaceSaverController(SyncSource source, ItemFilter itemFilter) {
        this.itemFilter = itemFilter;
        this.source = source;
    }

    /**
     * Uses the source that the controller's task queue returns for the fixed id 2048.
     */
    public SpaceSaverController(ItemFilter itemFilter) {
        this(getSpaceSaverSource(), itemFilter);
    }

    private static SyncSource getSpaceSaverSource() {
        return Controller.getInstance().getTaskQueue().getSourceById(2048);
    }

    /**
     * Reads the offset from the source's anchor, which must be a SyncAnchor, and asks the sync
     * parameters for the changes since that offset; a SapiException from that call reaches the
     * caller.
     */
    private SapiSyncSettings.SettingsResult queryRemoteChanges(SyncSource source) throws SapiException {
        SyncAnchor anchor = (SyncAnchor) source.getSource().getAnchor();
        long anchorOffset = anchor.getOffset();
        return source.getSyncParams().getChanges(anchorOffset).result;
    }
  
    private void notifyLowSpace() {
        Controller.getInstance().getNotificationController().showWelleZaCriticalNotification();
    }
    
    /**
     * Clears matching items at once through trimSourceItems and wraps that single source's stats;
     * when isItemLimitReached is false afterwards, the critical notification is shown.
     */
    public SpaceUsage cleanUpSource() {
        List<SourcePluginStats> stats = new Vector<SourcePluginStats>();
        stats.add(trimSourceItems(source));
        if (!isItemLimitReached()) {
            notifyLowSpace();
        }
        return new SpaceUsage(stats);
    }

    /**
     * Collects next batch of items to delete and their file URIs.
     * Excludes items that have been removed from server (filtered via remote changes).
     *
     * @return BatchDeleteInfo with URIs to delete and corresponding Records
     */
    public WelleZaViewModel.BatchDeleteInfo collectDeleteBatch() {
        List<Uri> imageUris = new ArrayList<>();
        List<Record> allRecords = new ArrayList<>();
        
        // Get remote changes to determine which items should NOT be deleted
        List<String> guidsToKeep;
        // Without the remote guids no item can be checked against them, so an empty batch is
        // returned and nothing is offered for deletion.
        try {
            guidsToKeep = fetchRemoteGuids(source);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG,
                    () -> "Failed to get remote changes, we cannot go on with clean operation", e);
            return new WelleZaViewModel.BatchDeleteInfo(new ArrayList<>(), new ArrayList<>());
        }
        
        // Query items that need to be deleted
        try (Cursor2 cur = queryItemsToDelete(source)) {
            Table table = source.getTable();
            table.open();
            while (cur.hasMoreElements()) {
                Record item = cur.nextElement();
                String guid = item.getString(item.getFieldIndex("guid"));
                // Skip items that have been removed from server
                if (guidsToKeep.contains(guid)) {
                    Logger.info(TAG_LOG, () -> "Skipping item " + guid + " since it has been removed from server");
                    continue;
                }
                
                String itemUriStr = item.getString(item.getFieldIndex("item_uri"));
                // Rows without an item_uri are left out of both lists, so index i of the URI list
                // always belongs to index i of the record list.
                if (itemUriStr != null) {
                    imageUris.add(Uri.parse(itemUriStr));
                    allRecords.add(item);
                }
            }
        } catch (Throwable t) {
            Logger.errorWithCause(TAG_LOG, () -> "Error while collecting uris", t);
        }
        
        return new WelleZaViewModel.BatchDeleteInfo(imageUris, allRecords);
    }

    /**
     * Creates a BundleSupplier that clears the local paths of the given records.
     *
     * @param preparedRecords The records to process
     * @return BundleSupplier that returns SpaceUsage with the processed items info
     */
    public BundleSupplier<SpaceUsage> createDeleteTask(final List<Record> preparedRecords) {
        // Defers the work: nothing is read or written until the supplier is invoked, and only then
        // does deleteItems run on these records.
        return () -> deleteItems(preparedRecords);
    }

    /**
     * Size and count come from the records passed in, so they include every record reached, even
     * one whose path clearing fails, because clearItemPathsInTable logs and swallows that error.
     * E.g. records of 2 MB and 3 MB give totalSize 5 MB and totalCount 2.
     */
    private SpaceUsage deleteItems(List recordsToDelete) {
        long totalSize = 0;
        int totalCount = 0;
        Table table = source.getTable();
        
        try {
            table.open();
            // All updates go into one table batch that is committed only after the loop; an
            // exception in between skips commitBatch, while endBatch runs in every case.
            table.beginBatch();
            
            Iterator it = recordsToDelete.iterator();
            while (it.hasNext()) {
                Record item = (Record) it.next();
                totalSize += item.getLongField(item.getFieldIndex("size"));
                totalCount++;
                
                // Clear local paths in the database
                clearItemPathsInTable(table, item);
            }
            table.commitBatch();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> "error in delete callback", e);
        } finally {
            try {
                table.endBatch();
            } catch (IOException ex) {

            }
        }
        
        // Recomputes the candidate size after clearing; falling below the threshold triggers the
        // critical notification.
        if (!isItemLimitReached()) {
            notifyLowSpace();
        }
        
        List<SourcePluginStats> stats = new ArrayList<>();
        stats.add(new SourcePluginStats(source.getId(), totalSize, totalCount));
        return new SpaceUsage(stats);
    }

    /**
     * Builds a fresh record for the item's key instead of writing to the cursor's record, then
     * updates it with the notify flag false; errors are logged per item, so the batch goes on.
     */
    private void clearItemPathsInTable(Table table, Record item) {
        try {
            Record tuple = table.newRecordForKey(item.getKey());
            clearLocalPaths(tuple);
            table.updateRecordWithNotify(tuple, false);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG,
                    () -> "error trying to clear local item paths on tuple", e);
        }
    }

    /**
     * True when the total size of the current deletion candidates is at least the customization
     * threshold; e.g. 300 MB of candidates against a 500 MB threshold gives false.
     */
    public boolean isItemLimitReached() {
        SpaceUsage spaceUsage = computeDefaultSpaceUsage();
        long desiredFreeSpace = Controller.getInstance().getCustomization().getSpaceSaverThreshold();
        return spaceUsage.getTotalBytes() >= desiredFreeSpace;
    }

    /**
     * Compares whole free megabytes with the critical threshold; e.g. 150 MB free against a 200 MB
     * threshold reports low space.
     */
    public boolean isDeviceLowOnSpace() {
        long freeSpace = getAvailableSpaceMb();
        long requiredFreeSpace = Controller.getInstance().getCustomization().getFreeUpSpaceCriticalThresholdInMb();
        boolean isLow = freeSpace < requiredFreeSpace;
        Logger.info(TAG_LOG, () -> "Device low space: " + isLow);
        return isLow;
    }

    private long getAvailableSpaceMb() {
        PreferenceStore pref = PlatformLocator.getPreferenceStoreService();
        long availableSpaceBytes = pref.getAvailableBytes(pref.getFilesDirPath());
        // Integer division truncates, so 1,572,864,000 bytes gives 1500, and anything under
        // 1,048,576 bytes gives 0.
        return availableSpaceBytes / (1024 * 1024);
    }

    /**
     * Applies the same guid exclusion as collectDeleteBatch, but each remaining row must also pass
     * itemFilter and is cleared at once through clearAndUpdateItem rather than returned. Only
     * IOException is caught here; it is logged and the totals reached so far are returned.
     */
    private SourcePluginStats trimSourceItems(SyncSource source) {
        long totalSize = 0;
        int count = 0;
        List<String> itemsToKeep;

        try {
            itemsToKeep = fetchRemoteGuids(source);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> "Failed to get remote changes, we cannot go on with clean operation", e);
            return new SourcePluginStats(source.getId(), 0, 0);
        }

        Table table = source.getTable();
        try (Cursor2 cur = queryItemsToDelete(source)) {
            // No cursor means the source was null or the query threw, so zero totals are returned
            // before the table is opened.
            if (cur == null) {
                return new SourcePluginStats(source.getId(), totalSize, count);
            }
            table.open();
            while (cur.hasMoreElements()) {
                Record item = cur.nextElement();
                String guid = item.getStringField(item.getFieldIndex("guid"));
                if (itemsToKeep.contains(guid)) {
                    Logger.info(TAG_LOG, () -> "Skipping item " + guid + " since it has been removed from server");
                    continue;
                }

                if (itemFilter.accept(source, item)) {
                    totalSize += item.getLongField(item.getFieldIndex("size"));
                    count++;
                    clearAndUpdateItem(table, item);
                }
            }
        } catch (IOException e) {
            Logger.errorWith(TAG_LOG, () -> "Unable to open table " + table.getName());
        }

        return new SourcePluginStats(source.getId(), totalSize, count);
    }

    /**
     * Copies the guids from the remote changes into a new list; a null guid list yields an empty
     * one, so no item is excluded. Failures from queryRemoteChanges propagate, and callers then
     * abandon their operation.
     */
    private List<String> fetchRemoteGuids(SyncSource source) throws Exception {
        List<String> result = new ArrayList<>();
        SapiSyncSettings.SettingsResult changes = queryRemoteChanges(source);
        if (changes.guids != null) {
            for (int i = 0; i < changes.guids.size(); i++) {
                result.add(changes.guids.get(i));
            }
        }
        return result;
    }

    /**
     * Filters the source's table on the path column, on the dirty, dirty_content, deleted and
     * upload_content_status columns and on guid, and fetches only the id, size, path and guid
     * columns. Returns null when the source is null or when building or running the query throws,
     * after a debug log.
     */
    private Cursor2 queryItemsToDelete(SyncSource source) {
        Cursor2 cur = null;
        try {
            if (source != null) {
                Table table = source.getTable();
                TableFilter filter = new TableFilter();

                // Choose correct path field based on Android version
                // API 29+ uses item_uri, earlier versions use item_path
                if (Build.VERSION.SDK_INT >= 29) {
                    filter.addCondition(table.getColumnIndex("item_uri"), true, 6, "content://%");
                } else {
                    filter.addCondition(table.getColumnIndex("item_path"), true, 6, "file://%");
                }
                filter.addCondition(table.getColumnIndex("dirty"), true, 0, 0);
                filter.addCondition(table.getColumnIndex("dirty_content"), true, 0, 0);
                filter.addCondition(table.getColumnIndex("deleted"), true, 0, 0);
                filter.addCondition(table.getColumnIndex("upload_content_status"), true, 0, 2L);
                filter.addCondition(table.getColumnIndex("guid"), true, 8, "NOT NULL");
                filter.setColumns(
                        new String[] {
                                "id",
                                "size",
                                "item_path",
                                "item_uri",
                                "guid"
                        }
                );
                cur = table.queryWithFlag(filter, true);
            }
        } catch (Exception e) {
            Logger.debugWith(TAG_LOG, () -> "Query terminated for source " + source.getLabel() + " terminated with error: " + e.getMessage());

        }
        return cur;
    }

    /**
     * Counts every row the query returns, with no remote guid exclusion and no itemFilter; e.g.
     * rows of 2, 3 and 5 MB give 10 MB over 3 items.
     */
    protected SourcePluginStats computeSpaceUsage(SyncSource source) {
        long totalSize = 0;
        int count = 0;

        try (Cursor2 cur = queryItemsToDelete(source)) {
            if (cur != null) {
                while (cur.hasMoreElements()) {
                    Record item = cur.nextElement();
                    totalSize += item.getLongField(item.getFieldIndex("size"));
                    count++;
                }
            }

            SourcePluginStats stats = new SourcePluginStats(source.getId(), totalSize, count);
            Logger.debugWith(TAG_LOG, () -> "Query terminated for source " + source.getLabel() + " source statistics are:" + stats);
            return stats;
        }
    }

    /**
     * Wraps the stats of this controller's single source.
     */
    public SpaceUsage computeDefaultSpaceUsage() {
        Vector<SourcePluginStats> stats = new Vector<SourcePluginStats>();
        stats.add(computeSpaceUsage(source));
        return new SpaceUsage(stats);
    }
    
    /**
     * Works like clearItemPathsInTable but saves through MediaMetadataUtils.saveItem outside any
     * batch; failures are logged without their cause.
     */
    protected void clearAndUpdateItem(Table table, Record item) {
        try {
            Record tuple = table.newRecordForKey(item.getKey());
            clearLocalPaths(tuple);
            MediaMetadataUtils.saveItem(tuple, table);
        } catch (Exception e) {
            Logger.errorWith(TAG_LOG, () -> "error trying to clear local item paths on tuple");
        }
    }

    /**
     * Empties item_path, item_uri and native_folder_name in that order; if one setField throws,
     * the fields already set stay cleared and the rest are not touched.
     */
    protected void clearLocalPaths(Record tuple) {
        try {
            tuple.setField(tuple.getFieldIndex("item_path"), "");
            tuple.setField(tuple.getFieldIndex("item_uri"), "");
            tuple.setField(tuple.getFieldIndex("native_folder_name"), "");
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG,
                    () -> "error trying to clear local item paths on tuple", e);
        }
    }

    /**
     * Decides per record whether trimSourceItems may clear it; collectDeleteBatch and the space
     * totals do not consult it.
     */
    public interface ItemFilter {
        boolean accept(SyncSource source, Record item);
    }
}

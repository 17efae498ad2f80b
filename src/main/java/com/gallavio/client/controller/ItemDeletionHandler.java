/*
 * Deletes local media items of one sync source in a fixed sequence. First it soft-deletes the
 * rows. Then it tells the upload and download stores, pauses playback of a deleted item, and
 * removes label memberships. Next it drops items that were never uploaded, deletes the rest on the
 * cloud, and empties the pending deletions list. The same DeletionThread runs either on a new
 * thread (deleteItemsAsync) or on the caller's thread (deleteItemsSync). The steps share the items
 * vector, and removeUnsyncedItems shrinks it before the cloud step.
 */
package com.gallavio.client.controller;

import app.download.PendingDownload;
import app.download.PendingDownloadStore;
import app.mediametadata.MediaMetadataUtils;
import app.dialog.PlatformLocator;
import app.plugins.SyncSource;

import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ItemDeletionHandler {
    private static final String TAG_LOG = "DeleteItemsHandler";

    private final SyncSource source;
    private final Table membershipTable;

    private final Controller controller;
    private final PendingUploadRepository uploadService;
    private final PendingDownloadStore remoteService;

    public ItemDeletionHandler(SyncSource source, Controller controller) {
        this(source, controller, controller.getUploadService(), controller.getEventBus());
    }

    // Constructor with dependency injection
    public ItemDeletionHandler(
        SyncSource source,
        Controller controller,
        PendingUploadRepository uploadService,
        PendingDownloadStore remoteService
    ) {
        this.source = source;
        this.membershipTable = source.getTable();
        this.controller = controller;
        this.uploadService = uploadService;
        this.remoteService = remoteService;
    }

    /**
     * The caller's vector is handed over and is modified by removeUnsyncedItems while the thread
     * runs.
     */
    public void deleteItemsAsync(Vector<Long> items) {
        Thread t = new DeletionThread(items);
        t.start();
    }

    /**
     * Copies the list into a new Vector, so the caller's list is not shortened by the deletion
     * steps.
     */
    public void deleteItems(List<Long> list) {
        Vector<Long> items = new Vector<>(list);
        deleteItemsSync(items);
    }

    public void deleteItemsSync(Vector<Long> items) {
        Thread t = new DeletionThread(items);
        // Calling run instead of start runs every step on the current thread and blocks until the
        // cloud deletion finishes.
        t.run();
    }

    private class DeletionThread extends Thread {

        private final Vector<Long> items;

        public DeletionThread(Vector<Long> items) {
            this.items = items;
        }

        @Override
        public void run() {
            markItemsDeleted(items);
            notifyUploadDeletion(items);
            notifyRemoteDeletion(items);
            stopPlayerForItems(items);
            deleteMemberships(items);
            // Must come after the membership and notification steps, which need every requested
            // id. After this call only items already on the cloud remain for deleteFromCloud.
            removeUnsyncedItems(items);
            deleteFromCloud(items);
            resetPendingDeletions();
        }
    }

    /**
     * Works in two passes: the first gathers the label ids holding each item, and the second
     * deletes the membership rows by GUID inside one batch. Items with no record or a blank GUID
     * are skipped in both passes.
     */
    private void deleteMemberships(Vector<Long> items) {
        Set<Long> impactedPlaylists = new HashSet<>();
        Table table;
        LabelsMembership membership = controller.getLabels().getStorage();
        for (Long id : items) {
            Record item = MediaMetadataUtils.findItemByKey(id, membershipTable);
            if (item == null) {
                continue;
            }
            String guid = MediaMetadataUtils.getGuid(item);
            if (StringUtil.isNotBlank(guid)) {
                // gather up the labels that contain the item
                impactedPlaylists.addAll(membership.getLabelIdsForItem(guid));
            }
        }

        // An IOException on one item is logged and the loop goes on; one from open, beginBatch or
        // commitBatch skips the commit. endBatch runs in every case.
        table = membership.getTable();
        try {
            table.open();
            table.beginBatch();
            for (Long id : items) {
                Record item = MediaMetadataUtils.findItemByKey(id, membershipTable);
                if (item == null) {
                    continue;
                }
                String guid = MediaMetadataUtils.getGuid(item);
                if (StringUtil.isNotBlank(guid)) {
                    // the membership table stores the item GUID, so delete using the GUID
                    try {
                        TableFilter filter = table.newChange();
                        filter.addCondition(table.getColumnIndex("item_guid"), true, 0, guid);
                        table.deleteWhere(filter);
                    } catch (IOException ioe) {
                        Logger.info(TAG_LOG, () -> membershipErrorMessage(ioe));
                    }
                }
            }
            table.commitBatch();
        } catch (IOException ioe) {
            Logger.errorWithCause(TAG_LOG, () -> membershipFailedMessage(), ioe);
        } finally {
            try {
                table.endBatch();
            } catch (IOException ignored) {}
        }

        // update all labels where items were removed
        for (Long playlist : impactedPlaylists) {
            (Controller.getInstance().getLabels()).updateItemCount(playlist);
        }
    }

    private void notifyRemoteDeletion(Vector<Long> items) {
        List<PendingDownload> downloadItems = new ArrayList<>();
        for (Long id : items) {
            PendingDownload downloadItem = new PendingDownload();
            downloadItem.setItemId(id);
            downloadItem.setRefreshableId(source.getId());
            downloadItems.add(downloadItem);
        }
        // The store may be null when given to the injecting constructor; then no download is
        // cancelled.
        PendingDownloadStore service = this.remoteService;
        if (service != null) {
            service.deleteDownloads(downloadItems);
        }
    }

    private void notifyUploadDeletion(Vector<Long> items) {
        List<PendingUpload> uploadItems = new ArrayList<>();
        for (Long id : items) {
            PendingUpload uploadItem = new PendingUpload();
            uploadItem.setItemId(id);
            uploadItem.setRefreshableId(source.getId());
            uploadItems.add(uploadItem);
        }
        PendingUploadRepository service = this.uploadService;
        if (service != null) {
            service.removeItems(uploadItems);
        }
    }

    /**
     * Runs the delete task synchronously on the current thread and reports whether it completed.
     */
    private boolean deleteFromCloud(Vector<Long> items) {
        // perform the cloud deletion operation
        ItemsDeleteTask deleteTask =
                new ItemsDeleteTask(items, membershipTable, controller.configuration);
        deleteTask.run();
        return deleteTask.isCompleted();
    }

    private static String notOnCloudMessage() {
        return "Item is not on the cloud, skipping cloud deletion";
    }

    private static String softDeletionFailedMessage() {
        return "Soft deletion failed";
    }

    private static String membershipErrorMessage(final IOException ioe) {
        return "Unable to delete in the membership table: " + ioe.getMessage();
    }

    private static String membershipFailedMessage() {
        return "Membership deletion failed";
    }

    private void stopPlayerForItems(Vector<Long> items) {
        for (Long id : items) {
            ItemPlayer player = source.getItemPlayer();
            // Pauses only when the source has a player with status 2, its current item id equals
            // the deleted id, and its playback mode is UNDEFINED. The player is fetched again for
            // each id.
            if (player != null
                    && player.getStatus() == 2
                    && player.getCurrentState().getId().equals(id)
                    && player.getPlayback().getMode() == Playback.PlaybackMode.UNDEFINED) {
                player.pause();
            }
        }
    }

    private void removeUnsyncedItems(Vector<Long> items) {
        final List<Long> ids = new ArrayList<>();
        for (Long id : items) {
            Record item = MediaMetadataUtils.findItemByKey(id, membershipTable);
            if (item == null) {
                continue;
            }
            // Items without an uploaded path are removed locally and left out of the cloud
            // deletion. Ids with no record stay in the vector.
            if (!MediaMetadataUtils.isUploadedWithPath(item)) {
                Logger.info(TAG_LOG, () -> notOnCloudMessage());
                ids.add(id);
                MediaMetadataUtils.removeFromDigitalLife(item, membershipTable);
            }
        }
        // only delete items that are already on the cloud
        items.removeAll(ids);
    }

    /**
     * Writes deleted=1 and dirty=1 on a fresh record for each key and applies every change as one
     * batch. Any exception logs and skips the whole batch, but the later steps still run.
     */
    private void markItemsDeleted(Vector<Long> items) {
        try {
            membershipTable.open();
            Vector<Table.TableChange> changes = new Vector<>();
            for (Long id : items) {
                // soft delete the item by flagging it as deleted and dirty
                Record item = membershipTable.newRecordForKey(id);
                item.setField(membershipTable.getColumnIndex("deleted"), 1L);
                item.setField(membershipTable.getColumnIndex("dirty"), 1L);
                changes.add(membershipTable.new TableChange(1, item));
            }
            membershipTable.applyBatchVector(changes);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> softDeletionFailedMessage(),e);
        }
    }

    /**
     * Replaces the stored pending deletions with an empty list once all the steps have run.
     */
    private void resetPendingDeletions() {
        PlatformLocator.getSettings().setPendingDeletions(new ArrayList<>());
    }
}

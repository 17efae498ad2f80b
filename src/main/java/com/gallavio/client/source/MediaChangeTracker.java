/*
 * Tracks changes to a media table for a sync source. beginSync creates the three key lists, and
 * computeChanges fills them from rows whose dirty column equals 1. A row with deleted 1 goes to
 * deletedKeys; otherwise synchronized 0 puts its id in newKeys and any other value puts it in
 * updatedKeys. The count and key getters read those lists until end sets them to null, after which
 * counts are 0 and the enumerations null. hasItem writes a processed item's state back to the
 * table, and isChanged queries the table for pending dirty rows without using the lists.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import app.mediametadata.MediaMetadataUtils;
import app.sync.model.SyncItem;
import sync.source.ChangeTracker;
import sync.source.TrackableSyncSource;

public class MediaChangeTracker implements ChangeTracker {

    protected Vector<String> newKeys;

    protected Vector<String> deletedKeys;

    protected Vector<String> updatedKeys;

    protected int syncMode;

    protected TrackableSyncSource listener;

    protected Table table;

    public MediaChangeTracker(Table table) {
        this.table = table;
    }

    private static String deletedItemMessage(Long id) {
        return String.valueOf(new StringBuffer().append("Found a deleted item with id: ").append(id));
    }

    private static String newItemMessage(Long id) {
        return String.valueOf(new StringBuffer().append("Found a new item with id: ").append(id));
    }

    private static String updatedItemMessage(Long id) {
        return String.valueOf(new StringBuffer().append("Found an updated item with id: ").append(id));
    }

    private static String computeChangesErrorMessage() {
        return String.valueOf("Error in computing changes");
    }

    private static String resetMetadataErrorMessage() {
        return String.valueOf("Cannot reset metadata table");
    }

    private static String endTag() {
        return String.valueOf("end");
    }

    private static String deletedItemsTag() {
        return String.valueOf("getDeletedItems");
    }

    private static String newItemsTag() {
        return String.valueOf("getNewItems");
    }

    private static String updatedItemsTag() {
        return String.valueOf("getUpdatedItems");
    }

    private static String retrieveChangesErrorMessage() {
        return String.valueOf("Cannot retrieve changes");
    }

    private static String removeItemMessage(SyncItem item) {
        return String.valueOf(new StringBuffer().append("removeItem state: ").append(item.getKind()).append(", key: ").append(item.getName()));
    }

    private static String keyNotNumberMessage() {
        return String.valueOf("Item key is not a long number as expected");
    }

    private static String removeItemErrorMessage() {
        return String.valueOf("Cannot remove item");
    }

    private void computeChanges() {
        Cursor2 cur = null;
        try {
            table.open();
            int dirtyColumn = table.getColumnIndex("dirty");
            int contentDirtyColumn = table.getColumnIndex("dirty_content");

            TableFilter filter = table.newChange();
            // Only rows whose dirty column equals 1 are classified.
            filter.addCondition(dirtyColumn, false, 0, 1);
            filter.setColumns(new String[]{
                    "id",
                    "dirty",
                    "dirty_content",
                    "deleted",
                    "synchronized"
            });

            cur = table.queryFiltered(filter);

            while (cur.hasMoreElements()) {
                Record rec = cur.nextElement();
                int idIndex = rec.getColumnIndex("id");
                int deletedIndex = rec.getColumnIndex("deleted");
                int synchronizedIndex = rec.getColumnIndex("synchronized");

                // Keys are stored as decimal strings, the form hasItem parses back with
                // Long.parseLong; id 42 becomes "42".
                Long mediaID = (Long) rec.getLong(idIndex);
                long deleted = rec.getLong(deletedIndex);
                long synchronized_ = rec.getLong(synchronizedIndex);

                // The deleted flag is checked first, so a deleted row is reported only as deleted
                // even if it was never synchronized.
                if (deleted == 1) {
                    AppLogger.debugWith("MediaTracker", () -> deletedItemMessage(mediaID));

                    deletedKeys.addElement(mediaID.toString());
                } else {
                    if (synchronized_ == 0) {
                        AppLogger.debugWith("MediaTracker", () -> newItemMessage(mediaID));

                        newKeys.addElement(mediaID.toString());
                    }
                    else {
                        AppLogger.debugWith("MediaTracker", () -> updatedItemMessage(mediaID));

                        updatedKeys.addElement(mediaID.toString());
                    }
                }
            }
        }
        catch (IOException e) {
            AppLogger.errorWithCause("MediaTracker", () -> computeChangesErrorMessage(), e);

            // The I/O cause is logged, but the thrown TrackerException carries only the message;
            // the key lists keep whatever was added before the failure.
            throw new TrackerException("Error in computing changes");
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private static String beginTag() {
        return String.valueOf("begin");
    }

    @Override
    public boolean isChanged() {
        try {
            table.open();
            int dirtyColumn = table.getColumnIndex("dirty");
            int uploadContentStatusColumn = table.getColumnIndex("upload_content_status");

            TableFilter filter = table.newChange();
            // Two conditions on one filter, dirty 1 and upload_content_status 1; any row returned
            // makes the result true without the second query.
            filter.addCondition(dirtyColumn, false, 0, 1);
            filter.addCondition(uploadContentStatusColumn, false, 0, 1L);
            filter.setColumns(new String[]{
                    "id",
                    "dirty",
                    "upload_content_status"
            });
            Cursor2 cur = null;
            try {
                cur = table.queryFiltered(filter);
                if(cur.hasMoreElements()) {
                    return true;
                }
            } finally {
                cur.close();
            }
            // otherwise look for dirty items with upload content status 3
            filter = table.newChange();
            filter.addCondition(dirtyColumn, false, 0, 1);
            filter.addCondition(uploadContentStatusColumn, false, 0, 3L);
            filter.setColumns(new String[]{
                    "id",
                    "dirty",
                    "upload_content_status"
            });
            cur = table.queryFiltered(filter);
            // Only whether a row exists matters, so the cursor is checked once and closed before
            // returning.
            boolean changed = cur.hasMoreElements();
            cur.close();
            return changed;
        } catch (IOException e) {
            AppLogger.errorWithCause("MediaTracker", () -> retrieveChangesErrorMessage(), e);
            // An I/O error is reported as no change rather than thrown.
            return  false;
        }
    }

    @Override
    public int countAdded() throws TrackerException {
        // Zero before beginSync and after end, when the list is null.
        return newKeys != null ? newKeys.size() : 0;
    }

    @Override
    public Enumeration getAddedKeys() throws TrackerException {
        AppLogger.traceWith("MediaTracker", () -> newItemsTag());

        // Returns null, not an empty enumeration, outside the span between beginSync and end.
        return newKeys != null ? newKeys.elements() : null;
    }

    @Override
    public Enumeration getUpdatedKeys() throws TrackerException {
        AppLogger.traceWith("MediaTracker", () -> updatedItemsTag());

        return updatedKeys != null ? updatedKeys.elements() : null;
    }

    @Override
    public int countUpdated() throws TrackerException {
        return updatedKeys != null ? updatedKeys.size() : 0;
    }

    @Override
    public void empty() throws TrackerException {
        try {
            table.open();
            // Removes every row of the table this tracker shares with its owner; a failure is
            // logged and rethrown as TrackerException.
            table.clear();
        } catch (IOException e) {
            AppLogger.errorWithCause("MediaTracker", () -> resetMetadataErrorMessage(), e);
            throw new TrackerException("Cannot reset metadata table");
        }
    }

    @Override
    public void end() throws TrackerException {
        AppLogger.traceWith("MediaTracker", () -> endTag());

        // With the lists gone, the counters return 0 and the key getters return null until the
        // next beginSync.
        newKeys = null;
        updatedKeys = null;
        deletedKeys = null;
    }

    @Override
    public Enumeration getDeletedKeys() throws TrackerException {
        AppLogger.traceWith("MediaTracker", () -> deletedItemsTag());

        return deletedKeys != null ? deletedKeys.elements() : null;
    }

    @Override
    public int countDeleted() throws TrackerException {
        return deletedKeys != null ? deletedKeys.size() : 0;
    }

    @Override
    public void beginSync(int syncMode) throws TrackerException {
        AppLogger.traceWith("MediaTracker", () -> beginTag());

        this.syncMode = syncMode;

        // New lists on every call, so keys from an earlier run never carry over; they must exist
        // before computeChanges adds to them.
        newKeys = new Vector<String>();
        updatedKeys = new Vector<String>();
        deletedKeys = new Vector<String>();

        computeChanges();
    }

    @Override
    public void setSource(TrackableSyncSource source) {
        this.listener = source;
    }

    @Override
    public boolean hasItem(SyncItem item) throws TrackerException {
        AppLogger.traceWith("MediaTracker", () -> removeItemMessage(item));

        try {
            table.open();
            long mediaID = 0;
            try {
                // The item name must be the decimal media id that computeChanges produced; a
                // non-numeric name is logged and rethrown as TrackerException.
                mediaID = Long.parseLong(item.getName());
            } catch (Exception e) {
                AppLogger.errorWithCause("MediaTracker", () -> keyNotNumberMessage(), e);

                throw new TrackerException(e.toString());
            }

            switch (item.getKind()) {
                case 'N':
                case 'U':
                    // A record built for the id is written with synchronized 1 and dirty 0, so
                    // computeChanges skips the row until it is marked dirty again, and it is then
                    // reported in updatedKeys.
                    Record metaData = table.newRecordWithId(mediaID);
                    metaData.setLong(table.getColumnIndex("synchronized"), 1L);
                    metaData.setLong(table.getColumnIndex("dirty"), 0L);

                    table.updateRecord(metaData);
                    break;

                case 'D':
                    MediaMetadataUtils.removeFromDigitalLifeById(mediaID, table);
                    break;

                default:
                    // Any other kind leaves the table unchanged and reports false.
                    return false;
            }
            return true;

        } catch (Exception e) {
            AppLogger.errorWithCause("MediaTracker", () -> removeItemErrorMessage(), e);
            throw new TrackerException(e.toString());
        }
    }
}

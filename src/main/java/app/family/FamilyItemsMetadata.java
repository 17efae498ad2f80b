/*
 * Stores metadata for family media items in one "family_metadata" table held in a static field, so
 * every instance reads and writes the same table. The constructor creates the table and its guid
 * index when the field is still null. Lookups go through MediaMetadataUtils by key or by guid, and
 * the write methods (add, save, remove, clear) open the table first and log failures instead of
 * throwing. The owner column backs getOwner and isOwnedBy, and media_type backs getMediaType.
 */
package app.family;

import app.dialog.PlatformLocator;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;

public class FamilyItemsMetadata {

    /**
     * Static and shared by all instances; set by initTable and then reused.
     */
    protected static AlterableTable table = null;

    /**
     * Item columns; positions here pair with the indexes array below.
     */
    private static final String[] columns = new String[]{
            "_id",
            "parent_folder_id",
            "name",
            "item_path",
            "item_remote_url",
            "item_etag",
            "item_remote_dirty",
            "thumbnail_path",
            "thumbnail_remote_url",
            "thumbnail_etag",
            "thumbnail_remote_dirty",
            "preview_path",
            "preview_remote_url",
            "preview_etag",
            "preview_remote_dirty",
            "creation_date",
            "modification_date",
            "last_modified",
            "remote_last_update",
            "synchronized",
            "deleted",
            "dirty",
            "dirty_content",
            "size",
            "guid",
            "mime",
            "upload_content_status",
            "ignore_preview",
            "upload_permanent_errors",
            "sync_status",
            "exported",
            "exif_width",
            "exif_height",
            "exif_device_model",
            "exif_device_maker",
            "duration",
            "media_type",
            "owner",
            "posting_date",
            "exif_orientation",
            "origin",
            "native_folder_name",
            "uploaded",
            "client_properties",
            "item_uri",
    };

    /**
     * One entry per column in columns, 45 in each array, so adding a column means adding an entry
     * here at the same position.
     */
    private static final int[] indexes = {1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0,
            1, 1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0};

    public FamilyItemsMetadata() {
        initTable();
    }

    /**
     * Creates the table and guid index on first use; later instances find the field set and skip
     * both steps.
     */
    private synchronized void initTable() {
        if (table == null) {
            table = (AlterableTable) PlatformLocator.createOrUpdateTable("family_metadata", columns, indexes, 0, true);
            createGuidIndex();
        }
    }

    /**
     * Static so it can read any table given by the caller; returns null when no record has that
     * key.
     */
    public static String getMediaType(Long key, Table table) {
        Record item = MediaMetadataUtils.findItemByKey(key, table);
        if (item != null) {
            return item.getStringField(item.getColumnIndex("media_type"));
        }
        return null;
    }

    private static String addItemErrorMessage() {
        return "Failed to add item to family table";
    }

    private static String guidIndexErrorMessage() {
        // Reads the static table, so it is only meaningful once initTable has set it.
        return "Failed to create guid index on table: " + table.getName();
    }

    private static String updateItemErrorMessage() {
        return "Failed to update item to family table";
    }

    private static String resetTableErrorMessage() {
        return "Failed to reset family table";
    }

    private static String updateItemErrorLog() {
        return "Failed to update item to family table";
    }

    /**
     * Inserts the record as a new row; errors are logged with their cause.
     */
    public void addItem(Record item) {
        try {
            table.open();
            table.insertRecord(item);
        } catch (Exception e) {
            Logger.errorWithCause("FamilyItemsMetadata", () -> addItemErrorMessage(), e);
        }
    }

    public Record newRecord() {
        return table.newRecord();
    }

    public Record newRecordForKey(Long key) {
        return table.newRecordForKey(key);
    }

    /**
     * IF NOT EXISTS makes repeated runs harmless; on failure only the message is logged, not the
     * exception.
     */
    protected void createGuidIndex() {
        try {
            table.open();
            table.executeSql("CREATE INDEX IF NOT EXISTS " + table.getName() + "_guid_index ON " + table.getName() + "(guid);");
        } catch (Exception ex) {
            Logger.errorWith("FamilyItemsMetadata", () -> guidIndexErrorMessage());
        }
    }

    public void removeItem(Long key) {
        try {
            table.open();
            table.delete(key);
        } catch (Exception e) {
            Logger.errorWithCause("FamilyItemsMetadata", () -> updateItemErrorMessage(), e);
        }
    }

    public Record getItemRow(Long key) {
        return MediaMetadataUtils.findItemByKey(key, table);
    }

    /**
     * Looks the item up by its guid column, which createGuidIndex indexes.
     */
    public Record getItemByGuid(String guid) {
        return MediaMetadataUtils.findItemByColumn("guid", guid, table);
    }

    public AlterableTable getTable() {
        return table;
    }

    /**
     * Returns null both when the key has no row and when the row has no owner.
     */
    public String getOwner(Long key) {
        Record item = MediaMetadataUtils.findItemByKey(key, table);
        if (item != null) {
            return item.getStringField(item.getColumnIndex("owner"));
        }
        return null;
    }

    /**
     * A missing item or missing owner gives false rather than an exception.
     */
    public boolean isOwnedBy(Long key, String userId) {
        String owner = getOwner(key);
        return owner != null && owner.equals(userId);
    }

    public void clear() {
        try {
            table.open();
            table.clear();
        } catch (Exception e) {
            Logger.errorWithCause("FamilyItemsMetadata", () -> resetTableErrorMessage(), e);
        }
    }

    /**
     * Same as saveItemWithFlag with notify set to true.
     */
    public void saveItem(Record item) {
        saveItemWithFlag(item, true);
    }

    /**
     * Writes the record as an update; notify is passed to the table to control whether its change
     * notification is sent.
     */
    public void saveItemWithFlag(Record item, boolean notify) {
        try {
            table.open();
            table.updateRecordWithNotify(item, notify);
        } catch (Exception e) {
            Logger.errorWithCause("FamilyItemsMetadata", () -> updateItemErrorLog(), e);
        }
    }

}

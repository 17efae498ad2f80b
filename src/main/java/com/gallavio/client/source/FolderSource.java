/*
 * Stores folder rows in a "folders" table that is created or updated at construction, and reads
 * them back as FolderData. Lookups by id or guid open the table, query it through a TableFilter
 * and convert the first matching Record with readFolder. Misses and I/O errors are logged and give
 * null, or -2 when a guid cannot be resolved, and getFolderByGuid passes that -2 to findFolder so
 * it also yields null. searchFolderIds matches folder names against four GLOB patterns and adds
 * every descendant of each hit, found recursively through parent_id. Multi-valued fields such as
 * media types are held as one string joined with the U+001F character.
 */
package com.gallavio.client.source;

import app.dialog.PlatformLocator;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.search.SearchConstraints;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderSource implements ItemAccessor {

    /**
     * Column names, paired by position with FOLDER_COLUMN_TYPES; both arrays must keep the same
     * length and order when a column is added.
     */
    protected static final String[] FOLDER_COLUMNS = {
            "_id",
            "name",
            "device_name",
            "media_types",
            "status",
            "guid",
            "last_update",
            "type",
            "parent_id",
            "synchronized",
            "dirty",
            "deleted"
    };

    /**
     * Type codes passed with the names to createOrUpdateTable, one for each entry of
     * FOLDER_COLUMNS at the same index.
     */
    protected static final int[] FOLDER_COLUMN_TYPES = {
            1,
            2,
            0,
            0,
            0,
            0,
            1,
            1,
            1,
            1,
            1,
            1
    };

    protected AlterableTable table;

    public FolderSource() {
        table = (AlterableTable) PlatformLocator.createOrUpdateTable(
                "folders", FOLDER_COLUMNS, FOLDER_COLUMN_TYPES, 0, true
        );
        // A failure to create the index is only logged, so construction still succeeds.
        createGuidIndex();
    }

    private FolderData findFolder(long id) {
        // -1, -2 and any other negative id never match a stored folder
        if (id == -1L || id == -2L) {
            return null;
        }
        if (id < 0L) {
            return null;
        }

        Cursor2 cursor = null;
        try {
            table.open();
            TableFilter filter = new TableFilter(id);
            cursor = table.queryFiltered(filter);
            if (cursor.hasMoreElements()) {
                // Only the first matching record is read; returning here still runs the finally
                // block that closes the cursor.
                return readFolder(cursor.nextElement());
            }
            AppLogger.errorWith("Folders", () -> folderNotFoundByIdMessage(id));
        } catch (IOException ex) {
            AppLogger.errorWithCause("Folders", () -> retrieveByIdErrorMessage(id), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String[] splitMultiValue(String value) {
        return value == null ? null : value.split(String.valueOf('\u001f'));
    }

    public static FolderData readFolder(Record record) {

        String name = record.getString(record.getColumnIndex("name"));
        String deviceName = record.getString(record.getColumnIndex("device_name"));
        String mediaTypes = record.getString(record.getColumnIndex("media_types"));
        String status = record.getString(record.getColumnIndex("status"));
        String guid = record.getString(record.getColumnIndex("guid"));
        Long lastUpdate = record.getLongObject(record.getColumnIndex("last_update"));
        Long type = record.getLongObject(record.getColumnIndex("type"));
        Long parentId = record.getLongObject(record.getColumnIndex("parent_id"));

        // The record key is cast to Long, so a record with any other key type throws
        // ClassCastException.
        FolderData f = new FolderData(((Long) record.getKey()).longValue(), name);
        f.setDeviceName(deviceName);
        f.setMediaTypes(splitMultiValue(mediaTypes));
        f.setStatus(status);
        f.setGuid(guid);
        // Null columns leave the FolderData defaults in place instead of overwriting them.
        if (lastUpdate != null) {
            f.setLastUpdate(lastUpdate);
        }
        if (type != null) {
            f.setType(type);
        }
        if (parentId != null) {
            // The parent_id column value is what feeds setSyncState here.
            f.setSyncState(parentId);
        }
        return f;
    }

    /**
     * Depth-first walk: each child id is appended right after its parent and before its own
     * children, so parent 1 with child 2 and grandchild 3 adds 2, then 3.
     */
    private void collectChildIds(List<Long> ids, long parentId, Table table) {
        TableFilter criteria = table.newChange();
        criteria.addCondition(table.getColumnIndex("parent_id"), true, 0, parentId);
        criteria.setColumns(new String[]{"_id", "name" });
        try (Cursor2 cursor = table.queryFiltered(criteria)) {
            while (cursor.hasMoreElements()) {
                Record folderRecord = cursor.nextElement();
                long currentParentId = folderRecord.getLong(table.getColumnIndex("_id"));
                ids.add(currentParentId);
                collectChildIds(ids, currentParentId, table);
            }
        } catch (IOException ex) {
            // The error is caught inside the recursive call, so a failure at one level stops only
            // that level and the caller's loop keeps the ids already gathered.
            AppLogger.errorWithCause("Folders", () -> childFoldersErrorMessage(), ex);
        }
    }

    public static String joinMultiValue(String[] values) {
        // Null or empty arrays are stored as null, so splitMultiValue reads them back as null
        // rather than as an empty array.
        return values == null || values.length == 0 ? null : StringUtil.join(Arrays.asList(values), String.valueOf('\u001f'));
    }

    private String createIndexErrorMessage() {
        return "Failed to create guid index on table: " + this.table.getName();
    }

    private static String childFoldersErrorMessage() {
        return String.valueOf("Failed to get child folders");
    }

    private static String folderNotFoundByGuidMessage(String guid) {
        return String.valueOf(new StringBuffer().append("Cannot find folder with guid: ").append(guid));
    }

    private static String retrieveByGuidErrorMessage(String guid) {
        return String.valueOf(new StringBuffer().append("Failed to retrieve folder with guid: ").append(guid));
    }

    private static String folderNotFoundByIdMessage(long id) {
        return String.valueOf(new StringBuffer().append("Cannot find folder with id: ").append(id));
    }

    private static String retrieveByIdErrorMessage(long id) {
        return String.valueOf(new StringBuffer().append("Failed to retrieve folder with id: ").append(id));
    }

    private static String searchErrorMessage() {
        return String.valueOf("Failed to search folders");
    }

    public List<Long> searchFolderIds(String searchText) {
        String[] projectionColumns = { "_id" };
        String lowerName = SearchConstraints.lowerColumn("name");
        // The four patterns come from SearchConstraints.buildConstraint called with different
        // flags, prefixes and separators, each matched against the lowercased name.
        String whereClause = lowerName + " GLOB ? OR " + lowerName + " GLOB ? OR " +
                lowerName + " GLOB ? OR " + lowerName + " GLOB ?";
        String[] whereArgs = {
                SearchConstraints.buildConstraint(searchText, false, false, null, null),
                SearchConstraints.buildConstraint(searchText, true, false, " ", null),
                SearchConstraints.buildConstraint(searchText, false, true, null, "[, ]"),
                SearchConstraints.buildConstraint(searchText, true, true, " ", "[, ]")
        };
        try {
            table.open();
            try (Cursor2 cursor = table.searchRecords(projectionColumns, null, whereClause, whereArgs,
                    null, null, null, null, null, true)) {
                List<Long> folderIds = new ArrayList<>();
                while (cursor.hasMoreElements()) {
                    Record rec = cursor.nextElement();
                    long id = rec.getLong(0);
                    folderIds.add(id);
                    // Descendants are added right after each match and nothing is deduplicated, so
                    // a folder that matches and is also below another match can appear twice.
                    collectChildIds(folderIds, id, table);
                }
                return folderIds;
            }
        } catch (Throwable t) {
            // Any failure, including one thrown part-way through reading the cursor, gives a new
            // empty list instead of the ids gathered so far.
            AppLogger.errorWithCause("Folders", () -> searchErrorMessage(), t);
        }
        return new ArrayList<>();
    }

    @Override
    public java.lang.String getName() {
        return "guid";
    }

    @Override
    public java.lang.String getDescription() {
        return "parent_id";
    }

    @Override
    public Table getTable() {
        return this.getTable2();
    }

    @Override
    public java.lang.String getStatus() {
        return "_id";
    }

    protected void createGuidIndex() {
        try {
            table.open();
            // IF NOT EXISTS lets this run on every construction; the index is on the guid column
            // that findIdByGuid filters on.
            table.executeSql(
                    "CREATE INDEX IF NOT EXISTS " +
                            table.getName() + "_guid_index" +
                            " ON " + table.getName() + "(guid);"
            );
        } catch (Exception e) {
            AppLogger.errorWith("Folders", () -> createIndexErrorMessage());
        }
    }

    public Table getTable2() {
        return table;
    }

    public FolderData getFolder(long id) {
        return this.findFolder(id);
    }

    public FolderData getFolderByGuid(String guid) {
        return getFolder(findIdByGuid(guid));
    }

    public long findIdByGuid(String guid) {
        Cursor2 cursor = null;
        try {
            table.open();
            TableFilter filter = table.newChange();
            filter.addCondition(table.getColumnIndex("guid"), true, 0, guid);
            filter.setColumns(new String[] {
                    "_id",
            });
            cursor = table.queryFiltered(filter);
            if (cursor.hasMoreElements()) {
                Record rec = cursor.nextElement();
                // Column 0 is _id, the only column the filter projects.
                return rec.getLong(0);
            }
            AppLogger.errorWith("Folders", () -> folderNotFoundByGuidMessage(guid));
        } catch (IOException ex) {
            AppLogger.errorWithCause("Folders", () -> retrieveByGuidErrorMessage(guid), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached on a miss or an I/O error.
        return -2L;
    }
}

package app.mediametadata;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.SqlInClause;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import org.json.JSONException;
import com.gallavio.search.SearchConstraints;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.gallavio.util.rx.RxCursor;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import java.util.Optional;
import json.JsonArray;
import json.JsonObject;
import media.plugin.MediaTypePluginManager;

public class MediaMetadataUtils {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG_LOG = "MediaMetadataUtils";

    /**
     * Scheme prefix stripped by stripFilePrefix and the path getters, and accepted by isLocalPath
     * and removeItemThumbnail as a marker of a local path.
     */
    public static final String FILE_PREFIX = "file://";

    /**
     * Fixed lookup table, filled once in the static block below and read only through
     * getMediaCodeValue.
     */
    private static final HashMap<String, Long> mediaCodes = new HashMap<>();

    static {
        mediaCodes.put("MED-1016", 5L);
        mediaCodes.put("MED-1017", 4L);
        mediaCodes.put("MED-1021", 7L);
    }

    /** Remove the file:// prefix */
    public static String stripFilePrefix(String path) {
        return path.replace(FILE_PREFIX, "");
    }

    /**
     * Gets the item name
     * 
     * @param item
     * @return The item name
     */
    public static String getItemName(Record item) {
        // Goes through getStringColumn, so a null item yields null rather than an exception.
        return getStringColumn("name", item);
    }

    /**
     * Gets the media type
     * 
     * @param item
     * @return The media type
     */
    public static String getMediaType(Record item) {
        // Null-safe like getItemName; compare getMediaTypeColumn, which reads the same column
        // without a null guard.
        return getStringColumn("media_type", item);
    }

    /**
     * Reads media_type with getStringField and has no null check, so the item must be non-null;
     * getMediaCategory and getIconSize rely on it.
     */
    public static String getMediaTypeColumn(Record item) {
        int indexMediaColumnId = item.getColumnIndex("media_type");
        return item.getStringField(indexMediaColumnId);
    }

    public static String getMediaCategory(Record item) {
        String category = "";
        try {
            // The media type string selects the plugin. Any exception, including a failed plugin
            // lookup or a null plugin, is caught below, so this method never throws.
            category = MediaTypePluginManager.getPlugin(getMediaTypeColumn(item)).getCategory();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> errorMediaTag(), e);
        }
        // An empty string, not null, signals that no category could be found.
        return category;
    }

    /**
     * Gets the item path. The file prefix is removed if it is present
     * in the item path column.
     * 
     * @param item
     * @return the item path
     */
    public static String getItemPath(Record item) {

        String itemPath = getStringColumn("item_path", item);
        return itemPath != null && itemPath.startsWith(FILE_PREFIX) ? itemPath.substring(FILE_PREFIX.length()) : itemPath;
    }

    public static String getItemUri(Record item) {
        // Returned as stored, with no prefix handling, unlike the path getters.
        return getStringColumn("item_uri", item);
    }

    /**
     * Gets the item size
     * 
     * @param item
     * @return The item size
     */
    public static Long getSize(Record item) {
        // getLongColumn has no null guard, so item must be non-null; the Long may be null if the
        // column is empty.
        return getLongColumn("size", item);
    }

    /**
     * Gets the item origin
     * 
     * @param item
     * @return The origin
     */
    public static String getOrigin(Record item) {
        return getStringColumn("origin", item);
    }

    /**
     * Gets the item preview local path, without the file prefix
     * 
     * @param item
     * @return The preview path
     */
    public static String getPreviewPath(Record item) {
        String previewPath = getStringColumn("preview_path", item);
        // Same leading-prefix rule as getItemPath, applied to preview_path.
        return previewPath != null && previewPath.startsWith(FILE_PREFIX) ? previewPath.substring(FILE_PREFIX.length()) : previewPath;
    }

    /**
     * Gets the item thumbnail local path, without the file prefix
     * 
     * @param item
     * @return The item thumbnail local path
     */
    public static String getThumbnailPath(Record item) {
        String thumbnailPath = getStringColumn("thumbnail_path", item);
        // Same leading-prefix rule as getItemPath, applied to thumbnail_path.
        return thumbnailPath != null && thumbnailPath.startsWith(FILE_PREFIX) ? thumbnailPath.substring(FILE_PREFIX.length()) : thumbnailPath;
    }

    /**
     * Gets the item guid
     *
     * @param item
     * @return The guid
     */
    public static String getGuid(Record item) {
        return getStringColumn("guid", item);
    }

    /**
     * Saves the item into the table
     * 
     * @param item
     * @param table
     * @return
     */
    public static boolean saveItem(Record item, Table table) {
        // Always asks the table to notify the change; call saveItemTuple with false to save
        // quietly, as refreshItemSize does.
        return saveItemTuple(item, table, true);
    }

    /**
     * Removes the item with the given key, together with its thumbnail and preview files
     *
     * @param key
     */
    public static boolean deleteItem(Object key, Table table) {
        // The record is read before the delete so that its thumbnail and preview paths are still
        // available. Once the row is gone those files could no longer be located.
        try {
            Record record = findItemByKey(key, table);
            // A missing record skips file cleanup but the delete by key below still runs.
            if (record != null) {
                removeItemThumbnail(record, "thumbnail_path");
                removeItemThumbnail(record, "preview_path");
            }
            // Any exception from lookup, open or delete lands in the catch and turns into false;
            // removeItemThumbnail swallows its own errors so they never reach here.
            table.open();
            table.delete(key);
            return true;
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> errorRemoveFromTable(key), e);
            return false;
        }
    }

    /**
     * Finds the local item matching the given file
     * 
     * @param file
     */
    public static Record findItemByFile(File file, Table table) {
        // Delegates with requiresSizeMatch false, so only the name and canonical path decide the
        // match.
        return findItemByLocalFile(file, table, false);
    }

    /**
     * Like {@link #findItemByFile} but can also check if the size of file and item coincide
     * @param file
     * @param table
     * @return
     */
    public static Record findItemByLocalFile(File file, Table table, boolean requiresSizeMatch) {
        Cursor2 cursor = null;
        try {
            // The query narrows rows only by the name condition; the local-path, size and
            // canonical-path checks then run in memory on each returned row.
            table.open();

            TableFilter change = table.newChange();
            final int nameColumnIndex = table.getColumnIndex("name");
            final int itemPathColumnIndex = table.getColumnIndex("item_path");
            // The target path is computed once before the loop. Example:
            // "/storage/emulated/0/DCIM/a.jpg" becomes "/storage/emulated/legacy/DCIM/a.jpg" and
            // is compared with each row's path normalized the same way.
            String canonicalPath = normalizeEmulatedPath(file.getCanonicalPath());
            change.addCondition(nameColumnIndex, true, 0, file.getName());

            cursor = table.queryFiltered(change);

            while (cursor.hasMoreElements()) {
                Record item = cursor.nextElement();
                boolean isLocalPath = hasLocalPath(item);
                if (isLocalPath) {
                    // When sizes must match, file.length() is autoboxed to Long, so equals
                    // compares values; a 1200-byte file matches only a row whose size is 1200.
                    boolean sizeCondition = !requiresSizeMatch || getSize(item).equals(file.length());

                    if (sizeCondition) {
                        String itemPathValue = item.getStringField(itemPathColumnIndex);
                        // The prefix must go before building the File, since File would otherwise
                        // treat "file:" as part of a relative path.
                        itemPathValue = stripFilePrefix(itemPathValue);
                        File itemFile = new File(itemPathValue);
                        String canonicalItemPath = normalizeEmulatedPath(itemFile.getCanonicalPath());
                        // The comparison ignores case, so "/storage/emulated/10/DCIM/A.JPG" and
                        // "/storage/emulated/0/DCIM/a.jpg" both normalize to the legacy form and
                        // match; the first matching row is returned and finally still closes the
                        // cursor.
                        if (canonicalItemPath.equalsIgnoreCase(canonicalPath)) {
                            return item;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // IOException can come from getCanonicalPath or the query; either way the method falls
            // through to null.
            Logger.errorWithCause(TAG_LOG, () -> errorLocalFileItem(file), e);
        } finally {
            if (cursor != null) {
                try {
                    // Close errors are ignored so they cannot replace the returned item or the
                    // null result.
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static String normalizeEmulatedPath(String canonicalPath) {
        // Any all-digit user segment is rewritten, so "/storage/emulated/0/a.jpg" and
        // "/storage/emulated/12/a.jpg" both become "/storage/emulated/legacy/a.jpg" and compare
        // equal; segments not made only of digits are left alone.
        return canonicalPath.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }

    public static Record findItemByFileName(File file, Table table) {
        // Matches on name alone, without checking paths, unlike findItemByFile.
        return findItemByName(file.getName(), table);
    }

    /**
     * Finds the item with the given name
     * 
     * @param name
     */
    public static Record findItemByName(String name, Table table) {
        // Single-field call of findItemByFields: returns the first row whose name column matches.
        return findItemByFields(new String[] {"name"}, new Object[] { name }, table);
    }

    public static Record findItemByUri(Uri uri, Table table) {
        // A null uri returns null before the table is opened.
        if (uri == null) {
            return null;
        }

        Cursor2 cursor = null;
        try {
            table.open();

            TableFilter change = table.newChange();
            final int uriColumnIndex = table.getColumnIndex("item_uri");
            // The URI is matched in its string form against item_uri; only the first resulting row
            // is used.
            change.addCondition(uriColumnIndex, false, 0, uri.toString());

            cursor = table.queryFiltered(change);

            if (cursor.hasMoreElements()) {
                Record item = cursor.nextElement();
                return item;
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorUriItem(uri), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static Record findFirstItemByColumn(String columnName, Object columnValue, Table table) {
        Cursor2 cursor = null;
        try {
            // Any column name can be used; the value is passed as given to the filter condition.
            table.open();

            TableFilter filter = table.newChange();
            int columnIndex = table.getColumnIndex(columnName);
            filter.addCondition(columnIndex, true, 0, columnValue);
            cursor = table.queryFiltered(filter);
            // The first record from the cursor is returned directly; the finally block still
            // closes the cursor after the return.
            return cursor.nextElement();
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorRetrieveTupleByColumn(), e);
            // On IOException the error is logged and null comes back.
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns all the {@link Record}s whose column matches the specified value
     * @param columnName
     * @param columnValue
     * @param table
     * @return
     */
    public static ArrayList<Record> findItemsByColumn(String columnName, Object columnValue, Table table) {
        Cursor2 cursor = null;
        try {
            table.open();

            TableFilter filter = table.newChange();
            int columnIndex = table.getColumnIndex(columnName);
            filter.addCondition(columnIndex, true, 0, columnValue);
            cursor = table.queryFiltered(filter);
            // All matching rows are collected before the cursor closes, so no match gives an empty
            // list, while a failed query gives null; callers must handle both.
            ArrayList<Record> records = new ArrayList<Record>();
            while (cursor.hasMoreElements()) {
                records.add(cursor.nextElement());
            }
            return records;
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorRetrieveTupleInList(), e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Finds the first item whose fields match the given values
     * 
     * @param fields
     * @param values
     */
    public static Record findItemByFields(String[] fields, Object[] values, Table table) {
        Cursor2 cursor = null;
        try {
            table.open();

            TableFilter change = table.newChange();
            // fields and values are paired by position, so values needs at least fields.length
            // entries; all conditions go into one filter and the first matching row is returned.
            for (int i = 0; i < fields.length; i++) {
                String key = fields[i];
                int columnIndex = table.getColumnIndex(key);
                change.addCondition(columnIndex, true, 0, values[i]);
            }

            cursor = table.queryFiltered(change);

            Record item = cursor.nextElement();

            return item;
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorRetrieveTupleByFields(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static Record findItemByGuid(String guid, Table table) {
        // The filter is built outside the try, so only an IOException from the query itself is
        // caught and logged.
        TableFilter change = table.newChange();
        int columnIndex = table.getColumnIndex("guid");
        change.addCondition(columnIndex, true, 0, guid);
        Cursor2 cursor = null;
        Record item = null;
        try {
            cursor = table.queryFiltered(change);
            // Returns the first row with this guid, or null when none matches or the query fails.
            if (cursor.hasMoreElements()) {
                item = cursor.nextElement();
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorItemIdForGuid(guid), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Find the item having the specified key
     *
     * @param tablekey
     * @param table
     * @return
     */
    public static Record findItemByKey(Object tablekey, Table table) {
        Cursor2 cursor = null;
        try {
            table.open();
            // A TableFilter built from the key alone selects the row with that primary key.
            cursor = table.queryFiltered(new TableFilter(tablekey));
            if (cursor.hasMoreElements()) {
                // Returning here still runs finally, which closes the cursor.
                Record record = cursor.nextElement();
                return record;
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorRetrieveItemsTuples(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static List<String> findGuidsMatching(String columnName, Table table, String value) {
        // Wraps the single value in a one-element array for findGuidsByValues.
        return findGuidsByValues(columnName, table, new String[]{value});
    }

    public static List<String>  findGuidsByValues(String columnName, Table table,  String[] values) {
        List<String> guids;
        try {
            table.open();
            // Each value becomes one "... GLOB ?" term built by globPattern from
            // lowerColumn(value), joined with " OR "; for two values the clause is "A GLOB ? OR B
            // GLOB ?".
            String orClause = buildOrClause(values);

            String[] columns = new String[] { "guid" };
            // Builds one argument per value, so the argument count always equals the number of "?"
            // placeholders in orClause; each entry is wrapWithAny(columnName).
            String[] args = buildGlobArguments(values.length, columnName);

            try (Cursor2 cursor = table.searchRecords(columns, null, orClause, args, null, null, null, null, null, false)) {
                // blockingGet collects every guid before try-with-resources closes the cursor; the
                // list must be complete before that point because the cursor cannot be read after
                // close.
                guids = RxCursor.toObservable(cursor)
                        .flatMap(x -> nonNullValue(x))
                        .toList()
                        .blockingGet();
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorSearchItems(), e);
            // On failure the caller gets an empty list, never null.
            guids = new ArrayList<>();
        }
        return guids;
    }

    private static String[] buildGlobArguments(int valuesCount, String columnName) {
        // Every slot holds the same argument, one per OR term.
        String[] args = new String[valuesCount];
        for (int i = 0; i < args.length; i++) {
            args[i] = SearchConstraints.wrapWithAny(columnName);
        }
        return args;
    }

    private static String buildOrClause(String[] values) {
        // Runs synchronously through blockingGet; the values keep their input order in the joined
        // clause.
        List<String> orClause = Observable.fromIterable(Arrays.asList(values))
                .map(value -> globPattern(value))
                .toList()
                .blockingGet();
        return StringUtil.join(orClause, " OR ");
    }

    private static String globPattern(String value) throws Throwable {
        return SearchConstraints.lowerColumn(value) + " GLOB ?";
    }

    private static ObservableSource<String> nonNullValue(Record x) throws Throwable {
        // Reads the first projected column, which is guid in findGuidsByValues.
        String s = x.getStringValue(0);
        if (s == null) {
            // RxJava does not allow null items, so a null guid becomes an empty source and simply
            // vanishes from the flatMap output.
            return Observable.empty();
        } else {
            return Observable.just(s);
        }
    }

    public static List<String> getGuidsByIdList(List<Long> ids, Table table) {
        List<String> committedGuids;
        try {
            table.open();
            // The id list is written into an IN clause, so no selection arguments are passed
            // below.
            String whereClause = SqlInClause.longInClause("id", ids);
            String[] columns = new String[] { "guid" };
            try (Cursor2 cursor = table.searchRecords(columns,
                    null,
                    whereClause,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false)) {
                committedGuids = new ArrayList<>();
                // Rows are read into a new list inside the try so the cursor closes right after.
                while (cursor.hasMoreElements()) {
                    Record item = cursor.nextElement();
                    String value = item.getStringValue(0);
                    // Null guids are skipped, so the result can be shorter than the number of
                    // matching rows.
                    if (value != null) {
                        committedGuids.add(value);
                    }
                }
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorGuidsForIds(), e);
            // Errors give an empty list, the same as finding nothing.
            committedGuids = new ArrayList<>();
        }
        return committedGuids;
    }

    public static List<String> getGuidsByOrigin(String origin, Table table) {
        List<String> committedGuids;
        try {
            table.open();
            // The origin is bound through a "?" argument rather than being concatenated into the
            // clause.
            String whereClause = "origin = ?";
            String[] selectionArgs = { origin };
            String[] columns = new String[] { "guid" };
            try (Cursor2 cursor = table.searchRecords(columns,
                    null,
                    whereClause,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false)) {
                committedGuids = new ArrayList<>();
                while (cursor.hasMoreElements()) {
                    Record item = cursor.nextElement();
                    String value = item.getStringValue(0);
                    if (value != null) {
                        committedGuids.add(value);
                    }
                }
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorItemsWithOrigin(), e);
            committedGuids = new ArrayList<>();
        }
        return committedGuids;
    }

    public static List<String> getGuidsByParentFolderIds(List<Long> foldersIds, Table table) {
        List<String> committedGuids;
        try {
            table.open();
            // Same pattern as getGuidsByIdList, using an IN clause on parent_folder_id.
            String whereClause = SqlInClause.longInClause("parent_folder_id", foldersIds);
            String[] columns = new String[] { "guid" };
            try (Cursor2 cursor = table.searchRecords(columns,
                    null,
                    whereClause,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false)) {
                committedGuids = new ArrayList<>();
                while (cursor.hasMoreElements()) {
                    Record item = cursor.nextElement();
                    String value = item.getStringValue(0);
                    // Null guids are skipped as in the other guid queries.
                    if (value != null) {
                        committedGuids.add(value);
                    }
                }
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, () -> errorGuidsForFolders(), e);
            committedGuids = new ArrayList<>();
        }
        return committedGuids;
    }

    public static ArrayList<String> listAllGuids(Table table) {
        // The list is filled as rows are read, so an exception part-way returns the guids
        // collected up to that point.
        ArrayList<String> paths = new ArrayList<>();
        Cursor2 cursor = null;
        try {
            table.open();
            String[] columns = new String[] { "guid" };
            cursor = table.searchRecords(columns, null, null, null, null, null, null, null, null, true);
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    // getGuid looks the column up by name on the projected record; blank or null
                    // guids are not added.
                    String currentGuid = getGuid(cursor.nextElement());
                    if (StringUtil.isNotBlank(currentGuid)) {
                        paths.add(currentGuid);
                    }
                }
            }
        } catch (Exception e) {
            // Every Exception is caught here, not only IOException.
            Logger.errorWithCause(TAG_LOG, () -> errorRetrieveGuids(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

    public static List<String> getGuidsByIds(List<Long> ids, Table table) {
        List<String> guids = new ArrayList<String>();
        // The guid column index is taken once from the table and reused on each record that
        // findItemByKey returns.
        int idColumnIndex = table.getColumnIndex("guid");
        // One key lookup per id, in input order; missing ids are logged at info level and skipped,
        // and blank guids are dropped.
        for (Long itemId: ids) {
            Record item = findItemByKey(itemId, table);
            if (item == null) {
                Logger.infoWith(TAG_LOG, () -> skipNullTupleInList());
            } else {
                String currentGuid = item.getStringValue(idColumnIndex);
                if (StringUtil.isNotBlank(currentGuid)) {
                    guids.add(currentGuid);
                }
            }
        }
        return guids;
    }

    /**
     * Retrieves the list of items ids associated to the specified items guids
     * 
     * @param guids
     * @return The list of items ids
     */
    public static List<Long> getIdsByGuids(List<String> guids, Table table) {
        // Ids whose guid has no row are skipped, so the result can be shorter than guids and its
        // positions need not line up with the input.
        Vector<Long> items = new Vector<Long>(guids.size());
        int idColumnIndex = table.getColumnIndex("id");
        for (String guid: guids) {
             // Each guid costs a separate query through findItemByGuid.
             Record item = findItemByGuid(guid, table);
             if (item != null) {
                 Long itemId = item.getLongField(idColumnIndex);
                 items.add(itemId);
             }
        }
        return items;
    }

    public static boolean isDeleted(Record item) {
        int indexColumnId = item.getColumnIndex("deleted");
        Long isDeleted = item.getLongValue(indexColumnId);
        // Only a stored value of exactly 1 counts; null, 0 or any other number gives false.
        return (isDeleted != null && isDeleted == 1);
    }

    public static boolean isFavorite(Record item) {
        if (item == null) {
            return false;
        }

        int indexColumnId = item.getColumnIndex("favorite");
        // An empty value falls back to 0, so it reads as not favorite.
        Long isFavorite = item.getLongOrDefault(indexColumnId, 0L /* defaultValue */);
        return isFavorite == 1;
    }

    private static JsonArray createPropertyArray(SupportedClientProperty property, String value) throws JSONException {
        // Used when client_properties is still null: the new column value is a one-element JSON
        // array.
        JsonArray array = new JsonArray();
        JsonObject isFavoriteProp = createPropertyObject(property, value);
        array.add(isFavoriteProp);
        return array;
    }

    private static JsonObject createPropertyObject(SupportedClientProperty property, String value) throws JSONException {
        // Each entry has a "name" key, taken from the property, and a "value" key, the string
        // given.
        JsonObject prop = new JsonObject();
        prop.put("name", property.getPropertyName());
        prop.put("value", value);
        return prop;
    }

    public static void updateItemProperty(Long id, Table mediaTable, SupportedClientProperty deleted, String value) {
        // Loads the current row by key, edits its client-properties JSON in memory, then saves the
        // whole record with change notification.
        Record item = findItemByKey(id, mediaTable);

        MediaMetadataUtils.updateClientProperty(item, deleted, value);

        MediaMetadataUtils.saveItem(item, mediaTable);
    }

    /**
     * client_properties holds a JSON array of {"name","value"} objects. Example: updating property
     * a to "2" on '[{"name":"a","value":"1"}]' replaces that entry, while updating property b
     * appends a new one. Only the in-memory item changes, so the caller must save it afterwards.
     */
    public static void updateClientProperty(Record item, SupportedClientProperty property, String value) {
        try {
            int indexProperties = item.getColumnIndex("client_properties");
            // A null column needs no parsing; a fresh array with just this property is written.
            if (item.isNull(indexProperties)) {
                JsonArray props = createPropertyArray(property, value);
                if (props != null) {
                    item.setField(indexProperties, props.toString());
                }
            } else {
                boolean propertyFound = false;
                String propertiesValue = item.getStringField(indexProperties);
                JsonArray properties = new JsonArray(propertiesValue);
                // The first entry with a matching name is replaced and the loop stops, so a later
                // entry with the same name is left as it is.
                for (int i = 0; i < properties.length(); ++i) {
                    JsonObject prop = properties.getJsonObject(i);
                    String propertyName = prop.getString("name");
                    if (propertyName.equals(property.getPropertyName())) {
                        properties.set(i, createPropertyObject(property, value));
                        propertyFound = true;
                        break;
                    }
                }
                if (!propertyFound) {
                    JsonObject isFavoriteProp = createPropertyObject(property, value);
                    properties.add(isFavoriteProp);
                }
                // setField runs only after the whole array has been built, so if parsing fails the
                // column keeps its old text.
                item.setField(indexProperties, properties.toString());
            }
        } catch (Exception e) {
            // Ignore, properties will not be saved
            Logger.errorWithCause(TAG_LOG, () -> errorUpdateClientProperty(), e);
        }
    }

    public static Optional<String> getClientProperty(Record item, SupportedClientProperty property) {
        try {
            int indexProperties = item.getColumnIndex("client_properties");
            // A null column, no entry with this name, or any parsing error all lead to an empty
            // Optional.
            if (!item.isNull(indexProperties)) {
                JsonArray properties = new JsonArray(item.getStringField(indexProperties));
                for (int i = 0; i < properties.length(); ++i) {
                    JsonObject prop = properties.getJsonObject(i);
                    String propertyName = prop.getString("name");
                    // The first entry whose name matches wins, the same order updateClientProperty
                    // uses for replacing.
                    if (propertyName.equals(property.getPropertyName())) {
                        return Optional.of(prop.getString("value"));
                    }
                }
            }
        } catch (Exception e) {
            // Ignore, properties will not be read
            Logger.errorWithCause(TAG_LOG, () -> errorRetrieveClientProperty(), e);
        }
        return Optional.empty();
    }

    public static boolean isUploadComplete(Record item) {
        boolean uploadComplete = false;

        int uploadStateColumn = item.getColumnIndex("upload_content_status");
        // A null status means not complete.
        Long uploadState = item.getLongValue(uploadStateColumn);
        if (uploadState == null) {
            return uploadComplete;
        }
        // Only status values 2 and 6 count as complete; isUploadStatusSix checks one of these same
        // values.
        if (uploadState == 2L || uploadState == 6L) {
            uploadComplete = true;
        }

        return uploadComplete;
    }

    /**
     * Returns true when the two values differ. Both null gives false, and exactly one null gives
     * true. Otherwise the primitive values are compared, so (5L, 5L) gives false even when the
     * boxes are different objects.
     */
    private static boolean isLong(Long a, Long b) {
        if (a == null && b == null) {
            return false;
        }
        if ((a == null && b != null) || (a != null && b == null)) {
            return true;
        }
        return a.longValue() != b.longValue();
    }

    public static boolean updateItemColumn(Record item, String columnName, Object value, Table table) {
        // A new record for the item's key carries only this one column, and that record is saved
        // instead of the passed item; the passed item itself is not modified.
        Record savedItem = table.newRecordForKey(item.getKey());
        int columnIndex = table.getColumnIndex(columnName);
        savedItem.setField(columnIndex, value);
        boolean success = false;
        try {
            // Any exception from open or update gives false after logging.
            table.open();
            table.updateRecord(savedItem);
            success = true;
        } catch (Exception e) {
            success = false;
            Logger.errorWithCause(TAG_LOG, () -> errorUpdateItemTuple(), e);
        }
        return success;
    }

    /**
     * Retrieves the local-path associated to an item (sync or preview path)
     * @param item
     * @return
     */
    public static String getLocalPath(Record item) {
        String localPath = null;
        // The preview path is used only when the item path is null; an empty item_path is returned
        // as "" and does not fall back.
        localPath = MediaMetadataUtils.getItemPath(item);
        if (localPath == null) {
            localPath = MediaMetadataUtils.getPreviewPath(item);
        }
        return localPath;
    }

    /**
     * Removes the passed item from the Digital Life collection.
     *
     * @param itemTuple
     */
    public static void removeFromDigitalLife(Record itemTuple, Table table) {
        try {
            // Deletes only the row by key; unlike deleteItem it leaves the thumbnail and preview
            // files on disk.
            table.open();
            table.delete(itemTuple.getKey());
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> errorDigitalLifeRemoval(itemTuple), e);
        }
    }

    /**
     * Removes the item with the passed id from the Digital Life collection.
     *
     * @param itemId
     */
    public static void removeFromDigitalLifeById(Long itemId, Table table) {
        Cursor2 cursor = null;
        try {
            table.open();
            // Only the first row returned for this id is removed, through removeFromDigitalLife.
            cursor = table.queryFiltered(table.newChangeFor(itemId));
            if (cursor.hasMoreElements()) {
                Record item = cursor.nextElement();
                // A null record is logged as not found; if the cursor has no rows at all, nothing
                // is logged.
                if (item != null) {
                    removeFromDigitalLife(item, table);
                } else {
                    Logger.errorWith(TAG_LOG, () -> cannotFindItemWithId(itemId));
                }
            }
        } catch (Exception e) {
            // Errors from removeFromDigitalLife are caught there, so this catch sees only lookup
            // and query failures.
            Logger.errorWithCause(TAG_LOG, () -> errorFindingItemById(itemId), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void queueDigitalLifeRemoval(Record itemTuple, Table table, Vector<Table.TableChange> changes) {
        try {
            Object key = itemTuple.getKey();
            // Only queues a TableChange of type 2 for the key; nothing is written until the caller
            // applies the changes vector.
            Table.TableChange removeItem = table.new TableChange(2, key);
            changes.addElement(removeItem);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> errorDigitalLifeRemovalInList(itemTuple), e);
        }
    }

    public static Record findItemById(long guid, Table table) {
        // The number is converted to its decimal string, so 42 becomes "42", which is matched
        // against the guid column through findItemByGuid.
        return findItemByGuid("" + guid, table);
    }

    public static Long getMediaCodeValue(String mediaCode) {
        // Codes not in the table give null.
        return mediaCodes.get(mediaCode);
    }

    public static String getGuidById(Long itemId, Table table) {
        // Wraps the single id and returns the first entry of the result, or null when the key has
        // no row.
        Vector<Long> ids = new Vector<Long>(1);
        ids.add(itemId);
        Vector<String> guids = getGuidsByIdVector(ids, table);
        if (guids != null && !guids.isEmpty()) {
            return guids.get(0);
        }
        return null;
    }

    /**
     * Unlike getGuidsByIds, null or blank guid values are kept, so a found item can still yield a
     * null entry.
     */
    public static Vector<String> getGuidsByIdVector(Vector<Long> items, Table table) {
        int size = items.size();
        Vector<String> guids = new Vector<String>(size);
        int idColumnIndex = table.getColumnIndex("guid");
        Enumeration<Long> itemsEnumeration = items.elements();
        while(itemsEnumeration.hasMoreElements()) {
            Long currentId = itemsEnumeration.nextElement();
            // One key lookup per id, in the vector's order.
            Record item = findItemByKey(currentId, table);
            if (item == null) {
                Logger.infoWith(TAG_LOG, () -> skipNullTupleInVector());
            } else {
                guids.add(item.getStringValue(idColumnIndex));
            }
        }
        return guids;
    }

    public static Long getIdByGuid(String guid, Table table) {
        Vector<String> guids = new Vector<String>();
        guids.add(guid);
        // Returns the id of the first row with this guid, or null when the guid has no row.
        List<Long> ids = getIdsByGuids(guids, table);
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        return null;
    }

    public static boolean isFromOmh(Record item) {
        if (item == null) {
            return false;
        }

        try {
            int indexOrigin = item.getColumnIndex("origin");
            String origin = item.getStringValue(indexOrigin);
            // A null, empty or whitespace-only origin is treated the same as "omh".
            return (StringUtil.isBlank(origin) || "omh".equals(origin));
        } catch (IllegalArgumentException iae) {
            // The origin column is not supported, so it must be OMH
            return true;
        }
    }

    public static boolean isOwnedByCurrentUser(Record item) {
        // The user comes from the current Controller configuration.
        return isOwnedBy(item, Controller.getInstance().getConfiguration().getUserAccount());
    }

    public static boolean isOwnedBy(Record item, String user) {
        if (item == null) {
            return false;
        }
        // A null owner means anyone owns the item; otherwise the match is an exact, case-sensitive
        // equals, so a null user matches only items with no owner.
        String owner = item.getStringValue(item.getColumnIndex("owner"));
        // Items without an owner are considered owned by anyone
        if (owner == null) {
            return true;
        }
        return owner.equals(user);
    }

    /**
     * Checks if the item has a thumbnail or a preview, either local or remote.
     * @param item
     * @return
     */
    public static boolean hasPreviewData(Record item) {
        // The four columns are checked in order and the check stops at the first non-blank value,
        // local or remote.
        return hasColumnValue(item, "thumbnail_path") || hasColumnValue(item, "preview_path")
                || hasColumnValue(item, "preview_remote_url") || hasColumnValue(item, "thumbnail_remote_url");
    }

    private static boolean hasColumnValue(Record item, String columnName) {
        try {
            // Any exception, such as a missing column, counts as no value, so records without one
            // of these columns still work.
            return StringUtil.isNotBlank(item.getStringValue(item.getColumnIndex(columnName)));
        } catch (Exception e) {
            return false;
        }
    }

    public static String getStringColumn(String columnName, Record record) {
        // Null record gives null; the column index is not checked here, so a missing column
        // behaves as the Record implementation decides.
        if (record == null) {
            return null;
        }
        int column = record.getColumnIndex(columnName);
        String columnValue = record.getStringValue(column);
        return columnValue;
    }

    public static Long getLongColumn(String columnName, Record record) {
        // No null guard: record must be non-null, and the result is null when the column is empty.
        int column = record.getColumnIndex(columnName);
        Long columnValue = record.getLongValue(column);
        return columnValue;
    }

    public static int getIconSize(Record item) {
        int size;
        // "picture" and "video" give 2048, "audio" gives 512, and any other type, null included,
        // gives 256.
        if ("picture".equals(getMediaTypeColumn(item)) || "video".equals(getMediaTypeColumn(item))) {
            size = 2048;
        } else if ("audio".equals(getMediaTypeColumn(item))) {
            size = 512;
        } else {
            size = 256;
        }
        return size;
    }

    /**
     * Counts bytes by reading the whole stream in 1024-byte chunks; a 2500-byte stream reads 1024
     * + 1024 + 452 = 2500.
     */
    public static long readStreamSize(Context context, String data, long defaultSize) {
        long size = 0;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(Uri.parse(data));
            byte[] input = new byte[1024];
            int lenght = 0;
            while ((lenght = is.read(input)) != -1) {
                size += lenght;
            }
        } catch (Exception e) {
            Logger.errorWith(TAG_LOG, () -> errorReadingStreamSize());
            // On any exception the partial count is discarded and the caller's default is
            // returned.
            size = defaultSize;
        } finally {
            // The stream is closed in finally whether the read succeeded or not; a close failure
            // is only logged and does not change the size.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.errorWithCause(TAG_LOG, () -> errorClosingStreamSize(), e);
                }
            }
        }
        return size;
    }

    private static void removeItemThumbnail(Record item, String thumbnailColumn) {
        Logger.traceWith(TAG_LOG, () -> logRemoveThumbnail(thumbnailColumn));
        try {
            String path = null;
            // A blank path means there is nothing to remove, so the method returns quietly.
            int columnIndex = item.getColumnIndex(thumbnailColumn);
            path = item.getStringValue(columnIndex);
            if (StringUtil.isBlank(path)) {
                return;
            }

            // Only a leading prefix is removed, as in getItemPath.
            if (path.startsWith(FILE_PREFIX)) {
                path = path.substring(FILE_PREFIX.length());
            }
            File thumbnail = new File(path);
            // A missing file is logged as an error but does not stop the caller.
            if (thumbnail.exists()) {
                thumbnail.delete();
                // The info message is built only when Logger.isLoggable(1) passes.
                if (Logger.isLoggable(1)) {
                    Logger.info(TAG_LOG, "Removed thumbnail: " + path);
                }
            } else {
                Logger.error(TAG_LOG, "File " + path + " does not exist");
            }
        } catch (Throwable th) {
            // Throwable is caught so that a failing cleanup never blocks the row delete in
            // deleteItem.
            Logger.errorWithCause(TAG_LOG, () -> errorRemoveThumbnail(), th);
        }
    }

    /**
     * Save the specified Record.
     *
     * @param item The record to be attached to the update command
     * @param table A valid Media Metadata table
     * @param shouldNotifyChange true if the table should notify the change
     */
    public static boolean saveItemTuple(Record item, Table table, boolean shouldNotifyChange) {
        boolean success = false;
        try {
            // The whole record is written; shouldNotifyChange is passed to the table unchanged.
            table.open();
            table.updateRecordWithNotify(item, shouldNotifyChange);
            success = true;
        } catch (Exception e) {
            // Any exception is logged and reported as false.
            success = false;
            Logger.errorWithCause(TAG_LOG, () -> errorUpdateItemTable(), e);
        }
        return success;
    }

    /**
     * Returns true if the passed item has a guid and its upload is complete
     * @param item a valid Record item
     * @return true if the item has already been uploaded, false otherwise
     */
    public static boolean isUploadedWithPath(Record item) {
        // Needs a non-blank guid and an upload status of 2 or 6.
        return StringUtil.isNotBlank(getGuid(item)) && isUploadComplete(item);
    }

    public static boolean isLocalOnly(Record item) {
        // True for items with a local path that are not yet uploaded in the sense of
        // isUploadedWithPath.
        return hasLocalPath(item) && !isUploadedWithPath(item);
    }

    public static boolean hasLocalPath(Record item) {
        if (item == null) {
            return false;
        }

        String itemPath = item.getStringValue(item.getColumnIndex("item_path"));
        String itemUri = item.getStringValue(item.getColumnIndex("item_uri"));
        return isLocalPath(itemPath) || isLocalPath(itemUri);
    }

    public static boolean isDropboxOrigin(Record item) {
        // Matches only the exact lowercase origin string "dropbox".
        return isOriginEqual("dropbox", item);
    }

    public static boolean isUploadedWithoutLocalPath(Record item) {
        // Uploaded items whose path and URI are both non-local.
        return isUploadedWithPath(item) && !hasLocalPath(item);
    }

    public static boolean isOriginEqual(String compareTo, Record item) {
        try {
            int indexOrigin = item.getColumnIndex("origin");
            String origin = item.getStringValue(indexOrigin);
            // The comparison runs from compareTo, so a null origin gives false rather than an
            // exception.
            return compareTo.equals(origin);
        } catch (IllegalArgumentException iae) {
            // The origin column is not supported, so it's not origin
            return false;
        }
    }

    public static boolean isMovie(Record item) {
        boolean result = false;
        Optional<String> isMovieProp = getClientProperty(item, SupportedClientProperty.IS_MOVIE);
        if (isMovieProp.isPresent()) {
            // Only the string "true", in any letter case, marks a movie; a missing property or any
            // other value gives false.
            result = "true".equalsIgnoreCase(isMovieProp.get());
        }
        return result;
    }

    public static boolean isPicture(Record item) {
        // Exact, case-sensitive match of media_type against "picture"; a null item gives false.
        return "picture".equals(getMediaType(item));
    }

    public static boolean isLocalPath(String path) {
        return StringUtil.isNotBlank(path) && (path.startsWith(FILE_PREFIX) || path.startsWith("/"));
    }

    public static boolean exceedsSizeLimit(Record item) {
        // getSize is unboxed here. A size equal to the limit passes; only a strictly larger size
        // exceeds it.
        return getSize(item) > Controller.getInstance().getCustomization().getMaxFileSizeForLocalItems();
    }

    /**
     * Removes all file links (item path and item uri) from a specified item.
     * @param recordTobeUpdated
     * @param table
     */
    public static void clearItemPaths(Record recordTobeUpdated, Table table) {
        // Two separate updates, each checked on its own; their results are ignored, so one can
        // succeed while the other fails.
        updateItemColumn(recordTobeUpdated, "item_path", "", table);
        // Empty strings, not null, are stored, so getLocalPath later returns "" and does not fall
        // back to the preview path.
        updateItemColumn(recordTobeUpdated, "item_uri", "", table);
    }

    public static boolean isSameMediaItem(Record aItem, Record bItem) {
        // Two nulls count as the same item, and exactly one null as different.
        if (aItem == null && bItem == null) {
            return true;
        }
        if (aItem == null || bItem == null) {
            return false;
        }
        // Indexes come from aItem and are used on bItem too, so both records must share one column
        // layout.
        int idxThumbnail = aItem.getColumnIndex("thumbnail_path");
        int idxPreview = aItem.getColumnIndex("preview_path");
        int idxItemPath = aItem.getColumnIndex("item_path");
        int idxName = aItem.getColumnIndex("name");
        int idxSize = aItem.getColumnIndex("size");
        int idxMimeType = aItem.getColumnIndex("mime");
        int idxRemotePath = aItem.getColumnIndex("item_remote_url");

        // Seven columns are compared in order: thumbnail, preview, path, name, size, mime and
        // remote URL. The check stops at the first difference, and null is equal only to null.
        boolean isDifferent = isStringDifferent(aItem.getStringField(idxThumbnail), bItem.getStringField(idxThumbnail)) ||
                isStringDifferent(aItem.getStringField(idxPreview), bItem.getStringField(idxPreview)) ||
                isStringDifferent(aItem.getStringField(idxItemPath), bItem.getStringField(idxItemPath)) ||
                isStringDifferent(aItem.getStringField(idxName), bItem.getStringField(idxName)) ||
                isLong(aItem.getLongField(idxSize), bItem.getLongField(idxSize)) ||
                isStringDifferent(aItem.getStringValue(idxMimeType), bItem.getStringValue(idxMimeType)) ||
                isStringDifferent(aItem.getStringValue(idxRemotePath), bItem.getStringValue(idxRemotePath));
        return !isDifferent;
    }

    private static boolean isStringDifferent(String stringA, String stringB) {
        // Null-aware inequality: two nulls are equal, one null differs, otherwise String.equals
        // decides.
        if (stringA == null && stringB == null) {
            return false;
        }
        if (stringA == null || stringB == null) {
            return true;
        }
        return !stringA.equals(stringB);
    }

    public static long refreshItemSize(Record item, Table mediaTable) {
        // The stored size is used whenever the local file can't be checked.
        long sizeFromMetadata = item.getLongField(item.getColumnIndex("size"));
        String path = getItemPath(item);
        // A blank path or a missing file returns the stored size with no update.
        if (StringUtil.isBlank(path)) {
            return sizeFromMetadata;
        }
        File localFile = new File(path);
        if (!localFile.exists()) {
            return sizeFromMetadata;
        }
        long sizeFromFileSystem = localFile.length();
        // Example: stored 1000 and file 1200 gives a log entry, 1200 written to the in-memory item
        // and to the table, and 1200 returned.
        if( sizeFromFileSystem != sizeFromMetadata) {
            // update metadata with the new value
            Logger.infoWith(TAG_LOG, () -> sizeMismatchMessage(sizeFromMetadata, sizeFromFileSystem));

            item.setLongField(item.getColumnIndex("size"), sizeFromFileSystem);

            // A new record carrying only size is saved without notification, so other columns of
            // the passed item are not written.
            Record updatedRecord = mediaTable.newRecordForKey(item.getKey());
            int idxSize = updatedRecord.getColumnIndex("size");
            updatedRecord.setLongField( idxSize, sizeFromFileSystem);

            MediaMetadataUtils.saveItemTuple(updatedRecord, mediaTable, false);
        }
        // When the sizes already agree this is also the stored size.
        return sizeFromFileSystem;
    }

    public static boolean allItemsUploadDone(List<Long> keys, Table table) {
        // One key lookup per id. A missing row counts as not done. all stops at the first false,
        // and an empty key list gives true.
        return (boolean) Observable.fromIterable(keys)
                .map(key -> {
                    return findItemOptional(table, key);
                })
                .all(item -> {
                    return isUploadDoneOptional(item);
                }).blockingGet();
    }

    private static Optional<Record> findItemOptional(Table mediaTable, Long itemId) {
        // Wraps the result in Optional because RxJava's map may not emit null for a missing row.
        return Optional.ofNullable(findItemByKey(itemId, mediaTable));
    }

    private static boolean isUploadDoneOptional(Optional<Record> item) throws Throwable {
        // Present and with status 2 or 6.
        return item.isPresent() && isUploadComplete(item.get());
    }

    public static boolean isUploadStatusFourOrEight(Record record) {
        // True when the status is exactly 4 or 8.
        return hasUploadContentStatus(record, 4L)  || hasUploadContentStatus(record, 8L);
    }

    public static boolean isUploadStatusSix(Record record){
        return hasUploadContentStatus(record, 6L);
    }

    public static boolean isUploadStatusNine(Record record){
        return hasUploadContentStatus(record, 9L);
    }

    private static boolean hasUploadContentStatus(Record itemTuple, long uploadContentStatus) {
        // A null record or a null status column gives false; otherwise the stored value is unboxed
        // and compared with the wanted code.
        if (itemTuple != null) {
            int columnIndex = itemTuple.getColumnIndex("upload_content_status");
            if (!itemTuple.isNull(columnIndex)) {
                Long status = itemTuple.getLongField(columnIndex);
                if (status == uploadContentStatus) {
                    return true;
                }
            }
        }
        return false;
    }

    // Error messages

    private static String errorUpdateItemTuple() {
        // The message builders below are passed to the Logger as lambdas; the ones taking
        // arguments add the key, id, guid, path or sizes.
        return "Failed to update item tuple";
    }

    private static String errorUpdateClientProperty() {
        return "Failed to update client property";
    }

    private static String errorRetrieveClientProperty() {
        return "Failed to retrieve client property";
    }

    private static String errorUpdateItemTable() {
        return "Failed to update item to table";
    }

    private static String errorDigitalLifeRemoval(Record item) {
        // The record's key is added so the failed removal can be traced.
        return "Failed to remove item from digital life: " + item.getKey();
    }

    private static String errorDigitalLifeRemovalInList(Record item) {
        return "Failed to remove item from digital life: " + item.getKey();
    }

    private static String errorRemoveFromTable(Object key) {
        return "Failed to remove item from table: " + key;
    }

    private static String errorRetrieveTupleByColumn() {
        return "Failed to retrieve item tuple";
    }

    private static String errorRetrieveTupleByFields() {
        return "Failed to retrieve item tuple";
    }

    private static String errorRetrieveTupleInList() {
        return "Failed to retrieve item tuple";
    }

    private static String errorItemIdForGuid(String guid) {
        // The guid is formatted in with %s, so a null guid prints as "null".
        return String.format("Unable to get item id for this item:%s", guid);
    }

    private static String errorSearchItems() {
        return "Failed to search items";
    }

    private static String errorRetrieveGuids() {
        return "Cannot retrieve items guids";
    }

    private static String errorGuidsForIds() {
        return "Failed to get items guids associated to items ids";
    }

    private static String errorItemsWithOrigin() {
        return "Failed to get items with origin";
    }

    private static String errorGuidsForFolders() {
        return "Failed to get items guids with parent folders ids";
    }

    private static String skipNullTupleInList() {
        return "null tuple, skipping";
    }

    private static String skipNullTupleInVector() {
        return "null tuple, skipping";
    }

    private static String errorUriItem(Uri uri) {
        // Only the URI's path part appears in the message.
        return "Failed to retrieve item for local file: " + uri.getPath();
    }

    private static String errorLocalFileItem(File file) {
        return "Failed to retrieve item for local file: " + file.getPath();
    }

    private static String errorRetrieveItemsTuples() {
        return "Failed to retrieve items tuples";
    }

    private static String errorRemoveThumbnail() {
        return "Unable to remove thumbnail";
    }

    private static String logRemoveThumbnail(String thumbnailColumn) {
        return "removeItemThumbnail " + thumbnailColumn;
    }

    private static String errorFindingItemById(Long itemId) {
        return "Error in finding item with id " + itemId;
    }

    private static String cannotFindItemWithId(Long itemId) {
        return "Cannot find an item with id " + itemId;
    }

    private static String sizeMismatchMessage(long sizeFromMetadata, long sizeFromFileSystem) {
        // Both sizes are included so the log shows the old and new values.
        return "Local file size and metadata mismatch " +
                "[sizeFromMetadata=" + sizeFromMetadata +
                ", sizeFromFileSystem=" + sizeFromFileSystem + "] " +
                "updating metadata";
    }

    private static String errorMediaTag() {
        return "Unable to get the media tag";
    }

    private static String errorReadingStreamSize() {
        return "Error reading stream size";
    }

    private static String errorClosingStreamSize() {
        return "Error closing stream when reading stream size";
    }

    // The same lookups and removals under the names other callers use

    public static boolean isOmhOrigin(Record item) {
        // Alias for isFromOmh: blank, "omh", or a missing origin column count.
        return isFromOmh(item);
    }

    public static boolean hasThumbnailOrPreview(Record item) {
        // Alias for hasPreviewData.
        return hasPreviewData(item);
    }

    public static void removeItemById(Long itemId, Table table) {
        // Alias for removeFromDigitalLifeById; it does not remove thumbnail files.
        removeFromDigitalLifeById(itemId, table);
    }

    public static void deleteItemInBatch(Record item, Table table, Vector<Table.TableChange> changes) {
        // Alias for queueDigitalLifeRemoval: only queues the change.
        queueDigitalLifeRemoval(item, table, changes);
    }

    public static Record getLabelRecord(Long labelId, Table table) {
        // Looks up the given table by primary key through findItemByKey.
        return findItemByKey(labelId, table);
    }

    public static Record findFirstByColumn(String columnName, Object columnValue, Table table) {
        // This and the next three methods all forward unchanged to findFirstItemByColumn.
        return findFirstItemByColumn(columnName, columnValue, table);
    }

    public static Record findItemByColumn(String columnName, Object columnValue, Table table) {
        return findFirstItemByColumn(columnName, columnValue, table);
    }

    public static Record findItemByColumnValue(String columnName, Object columnValue, Table table) {
        return findFirstItemByColumn(columnName, columnValue, table);
    }

    public static Record findRecord(String columnName, Object columnValue, Table table) {
        return findFirstItemByColumn(columnName, columnValue, table);
    }
}

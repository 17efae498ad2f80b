/*
 * Syncs the folders table held by a FolderSource with the server's folder list. Incoming nodes
 * become FolderItems through createItem, and addItem, updateItem and deleteItem write them into
 * the table. populateFolder turns each item's FolderData into a record marked synchronized and
 * clean, mapping the parent guid to a local id. After the base sync completes, a ParentResolver
 * pass runs over the store with the "id"/"parentid" keys and a new folder sync task. Storage
 * failures in the item methods are logged and rethrown as non-blocking sync exceptions.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import org.json.JSONException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncException;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import json.JsonObject;

import app.media3.AbstractMediaEntry;
import app.media3.MediaSourceProvider;

import app.sync.model.ItemTransformer;
import app.sync.model.SyncItem;
import app.sync.model.SyncSourceConfig;

import sync.source.BaseSyncSource;

public class FolderSyncSource extends BaseSyncSource implements MediaSourceProvider, ItemTransformer {

    /**
     * Owns the folders table and also translates parent guids into local ids.
     */
    private final FolderSource store;
    private final Table table;
    private final Controller controller;

    public FolderSyncSource(SyncSourceConfig sourceParams, FolderSource source, Controller controller) {
        super(sourceParams);
        store = source;
        table = source.getTable2();

        this.controller = controller;
    }

    /**
     * With byKey, the record targets the existing row whose id is the item's key parsed as a long,
     * which is used for updates; otherwise a new record is created for insertion. Returns null
     * when the item has no folder data or its key is not numeric, and callers then skip the write.
     */
    private Record populateFolder(FolderItem itemData, boolean byKey) {
        FolderData item = itemData.getFolder();

        if (item == null) {
            Logger.errorWith("FolderSyncSource", "Folder not set");
            return null;
        }

        Record contentToStore = null;

        if (byKey) {
            try {
                // For example, key "42" targets row 42, while key "abc" is logged and yields null.
                Long folderId = Long.valueOf(itemData.getKey());
                contentToStore = table.newRecordForKey(folderId);
            } catch (NumberFormatException e) {
                Logger.errorWithCause("FolderSyncSource", "Invalid format for item key: " + itemData.getKey(), e);
                return null;
            }
        } else {
            contentToStore = table.newRecord();
        }

        if (contentToStore != null) {
            int index1 = contentToStore.getColumnIndex("name");
            contentToStore.setString(index1, item.getName());

            int index2 = contentToStore.getColumnIndex("device_name");
            contentToStore.setString(index2, item.getDeviceName());

            int index3 = contentToStore.getColumnIndex("media_types");
            contentToStore.setString(index3, FolderSource.joinMultiValue(item.getMediaTypes()));

            int index4 = contentToStore.getColumnIndex("status");
            contentToStore.setString(index4, item.getStatus());

            int index5 = contentToStore.getColumnIndex("guid");
            contentToStore.setString(index5, item.getGuid());

            int index6 = contentToStore.getColumnIndex("last_update");
            contentToStore.setLong(index6, item.getLastUpdate());

            int index7 = contentToStore.getColumnIndex("type");
            contentToStore.setLong(index7, item.getType());

            // Rows written from server data are marked synchronized, not dirty and not deleted.
            int index8 = contentToStore.getColumnIndex("synchronized");
            contentToStore.setLong(index8, 1);

            int index9 = contentToStore.getColumnIndex("dirty");
            contentToStore.setLong(index9, 0);

            int index10 = contentToStore.getColumnIndex("deleted");
            contentToStore.setLong(index10, 0);

            // A blank or null parent guid stores -1; otherwise whatever findIdByGuid returns is
            // stored as is.
            if (StringUtil.isNotBlank(item.getParentId())) {
                long parentId = store.findIdByGuid(item.getParentId());

                int index11 = contentToStore.getColumnIndex("parent_id");
                contentToStore.setLong(index11, parentId);
            } else {
                int index12 = contentToStore.getColumnIndex("parent_id");
                contentToStore.setLong(index12, -1);
            }
        }

        return contentToStore;
    }

    private static String addErrorMessage() {
        return "Cannot update folders table";
    }

    private static String removeErrorMessage() {
        return "Cannot update folders table";
    }

    private static String luidErrorMessage() {
        return "Cannot retrieve item luid";
    }

    private static String updateErrorMessage() {
        return "Cannot update folders table";
    }



    /**
     * Called only after the base sync has stored the batch's folders. It builds a fresh folder
     * sync task from the controller's configuration for the resolver to use.
     */
    private void resolveUnknownParents() {
        // The level check avoids the trace call when that log level is off.
        if (Logger.isLoggable(3)) {
            Logger.trace("FolderSyncSource", "resolveUnknownParents");
        }

        ParentResolver resolver = new ParentResolver(store);
        ParentResolver.ResolveContext context = new ParentResolver.ResolveContext("id", "parentid", FolderSyncSource.this.createSyncTask(new SapiSyncSettings(controller.getConfiguration())));

        resolver.resolve(store, context);
    }

    @Override
    public Vector<String> getSupportedTypes() {
        return null;
    }

    /**
     * If super.sync throws, the parent pass is skipped.
     */
    @Override
    public void sync() throws SyncException {

        super.sync();

        resolveUnknownParents();
    }

    @Override
    public void cancel() {
    }

    @Override
    public ArrayList<String> getSupportedExtensions() {
        return new ArrayList<String>();
    }

    @Override
    public String getGuid(Record item) {
        return null;
    }

    @Override
    public AbstractMediaEntry createItem(String key, String parentKey, char itemType, String name, JsonObject node, String itemGUID) throws JSONException {
        return new FolderItem(key, parentKey, itemType, name, node, itemGUID);
    }

    /**
     * Each call returns a new task bound to the "folder"/"folders" names.
     */
    @Override
    public SyncTask createSyncTask(SapiSyncSettings mediaQuerySource) {
        return new SapiSyncTask(mediaQuerySource, "folder", "folders");
    }

    /**
     * Returns the local _id, as a decimal string, of the first row whose guid column matches
     * folderGUID. Returns null when no row matches or when an IOException occurs.
     */
    @Override
    public String resolveMimeType(String folderGUID) {

        String result = null;
        Cursor2 folder = null;

        try {
            table.open();

            TableFilter query = table.newChange();

            int columnIndex = table.getColumnIndex("guid");

            query.addCondition(columnIndex, true, 0, folderGUID);
            query.setColumns(new String[] { "_id", "guid" });

            folder = table.queryFiltered(query);
            if (folder != null && folder.hasMoreElements()) {

                Record record = folder.nextElement();
                result = String.valueOf(record.getId());
            }
        } catch (IOException e) {
            Logger.errorWithCause("FolderSyncSource", () -> luidErrorMessage(), e);
            return null;
        } finally {
            // The cursor is closed on every path, including the early return from the catch block.
            if (folder != null) {
                folder.close();
            }
        }


        return result;
    }

    @Override
    public String getParentGuid(Record folder) {
        return null;
    }

    @Override
    public SyncItem transform(SyncItem item) {
        return null;
    }

    /**
     * The item must be a FolderItem. A failed cast, like any storage error, is logged and rethrown
     * as a NonBlockingSyncException. After the insert, the item's name is replaced by the new row
     * id as a string. When populateFolder returns null, nothing is inserted and 0 is still
     * returned.
     */
    @Override
    public int addItem(SyncItem importedItem) throws SyncException {
        try {
            table.open();

            Record data = populateFolder((FolderItem)importedItem, false);

            if (data != null) {
                table.insertRecord(data);

                importedItem.setName(data.getId().toString());
            }
        } catch (Exception e) {
            Logger.errorWithCause("FolderSyncSource", () -> FolderSyncSource.addErrorMessage(), e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }

        return 0;
    }

    /**
     * The key is parsed as a row id. A non-numeric key throws inside the try block and is reported
     * as a non-blocking local storage error.
     */
    @Override
    public int deleteItem(String itemKey) throws SyncException {
        try {
            table.open();

            long id = Long.valueOf(itemKey);
            table.delete(id);
        } catch (Exception e) {
            Logger.errorWithCause("FolderSyncSource", () -> FolderSyncSource.removeErrorMessage(), e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }

        return 0;
    }

    @Override
    protected void prepareSend() throws SyncException {

    }

    @Override
    protected void prepareReceive() throws SyncException {

    }

    @Override
    protected void loadAddedItems() throws SyncException {

    }

    @Override
    protected void loadDeletedItems() throws SyncException {

    }

    /**
     * The item's key selects the row to update. A null record from populateFolder skips the update
     * without an error, and 0 is returned.
     */
    @Override
    public int updateItem(SyncItem importedItem) throws SyncException {
        try {
            table.open();

            Record data = populateFolder((FolderItem)importedItem, true);

            if (data != null) {
                table.updateRecord(data);
            }
        } catch (Exception e) {
            Logger.errorWithCause("FolderSyncSource", () -> FolderSyncSource.updateErrorMessage(), e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }

        return 0;
    }
}

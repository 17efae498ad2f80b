package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.sapisync.SyncEngine;
import com.gallavio.sync.SyncException;
import com.gallavio.util.Logger;

import java.util.Enumeration;
import java.util.Vector;

import app.sapi.SyncAnchor;

import app.sync.model.SyncSource;

public class FolderSyncTask {

    private static final String TAG_LOG = "FolderSyncTask";

    private final Controller controller;
    private final FoldersPlugin source;
    private SyncEngine syncEngine;
    private boolean connectionLost;

    public FolderSyncTask(FoldersPlugin source, Controller controller) {
        this.source = source;
        this.controller = controller;
    }

    private static String cancelMessage(){return "cancel";}
    /**
     * Cancel the running folders sync
     */
    public void cancel() {
        Logger.traceWith(TAG_LOG, ()-> cancelMessage());
        // Before sync has created an engine, this does nothing.
        if (syncEngine != null) {
            syncEngine.cancel();
        }
    }


    private static String initParentIdsMessage(){
        return "initParentIdsAfterFirstSync";
    }

    private static String firstSyncMessage(){
        return "Some folders have been received in the first sync, resetting parent ids for all media sources";
    }

    private static String initParentIdsFailedMessage(){
        return "Failed to init parent ids";
    }
    /**
     * Reset the parent id for every media item (videos, photos, etc).
     * This is done only after the first sync of the folders data source.
     */
    private void initParentIds() {
        // Reset the parent id for every media item (videos, photos, etc)
        Logger.traceWith(TAG_LOG,()-> initParentIdsMessage());
        Table dataSource = source.getTable();
        Cursor2 tuples = null;
        try {
            dataSource.open();
            TableFilter filter = dataSource.newChange();
            // Only _id is projected, since the query just tests whether any folder row exists.
            filter.setColumns(new String[]{"_id"});
            tuples = dataSource.queryFiltered(filter);
            // With no folder rows, the media tables are left untouched.
            if (tuples.hasMoreElements()) {
                // Some folders have been received, the parent ids need to be reset
                Logger.debugWith(TAG_LOG, ()-> firstSyncMessage());
                // Reset the parent ids for every media type source
                Enumeration<BaseSource> itemSources = controller.getTaskQueue().getAllSources();
                // Cycle the item sets looking for the ones that are a source (not just a filter)
                while (itemSources.hasMoreElements()) {
                    BaseSource itemSource = itemSources.nextElement();
                    // Only item sets that are sources and have a metadata table are reset; filters
                    // are skipped.
                    if(itemSource.hasHandler()) {
                        if (itemSource.getTable() != null) {
                            resetParentIds(itemSource.getTable());
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Failures here are only logged; sync still returns 0.
            Logger.errorWithCause(TAG_LOG,()-> initParentIdsFailedMessage(), ex);
        } finally {
            if (tuples != null) {
                tuples.close();
            }
        }
    }

    private static String resetParentIdsLogMessage(Table metadataTable){
        return "resetParentIdsInMetadataTable: "+metadataTable.getName();
    }
    private static String resetParentIdsFailedMessage(Table table){
        return "Cannot reset parent ids for table "+table.getName();}
    /**
     * Reset the parent ids for the given metadata table.
     *
     * @param table the metadata table we want to filter
     */
    private void resetParentIds(Table table) {
        Logger.traceWith(TAG_LOG, ()-> resetParentIdsLogMessage(table));
        Cursor2 tuples = null;
        try {
            // Set the new parent id
            table.open();
            tuples = table.queryAll();
            int parentFolderIdColumn = table.getColumnIndex("parent_folder_id");
            Vector<Table.TableChange> changesVector = new Vector<Table.TableChange>();
            while (tuples.hasMoreElements()) {
                Record currentTuple = tuples.nextElement();
                // The new record for the key carries only parent_folder_id, so other columns are
                // not part of the change.
                Record newItem = table.newRecordForKey(currentTuple.getKey());
                // Set the parent id to -2, which means reset
                newItem.setLongField(parentFolderIdColumn, -2l);
                // All changes are collected and applied in one batch. An empty table applies
                // nothing.
                changesVector.addElement(table.new TableChange(1, newItem));
            }
            if (changesVector.size() > 0) {
                table.applyBatchVector(changesVector);
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, ()-> resetParentIdsFailedMessage(table), ex);
        } finally {
            if (tuples != null) {
                tuples.close();
            }
        }
    }

    protected SyncEngine createSyncEngine(){
        // A new engine is built for each sync. It is kept in the field so that cancel can reach
        // it.
        Configuration configuration = controller.getConfiguration();
        return new SyncEngine(configuration.buildDeviceInfo(),
            configuration.getSyncConfiguration(), configuration);
    }

    public boolean isConnectionLost() {
        return connectionLost;
    }

    private static String syncMessage(){return "sync";}
    private static String syncFailedMessage(){return "Exception caught during folders synchronization";}
    /**
     * Perform the sync.
     *
     * @return 0 if the folder sync was successful.
     */
    public int sync() {
        Logger.traceWith(TAG_LOG, ()->syncMessage());
        try {
            SyncSource source = this.source.getSource();

            SyncAnchor anchor = (SyncAnchor)source.getConfig().getAnchor();
            // An offset of 0 before synchronizing marks the first sync. The same anchor object is
            // read again afterwards, and an offset above 0 then triggers the parent id reset.
            boolean firstSync = anchor.getOffset() == 0;

            syncEngine = createSyncEngine();

            syncEngine.onSourceSynced(source, source.getStatus(), false);
            if (firstSync && anchor.getOffset() > 0) {
                initParentIds();
            }
        } catch (SyncException ex) {
            Logger.errorWithCause(TAG_LOG, ()->syncFailedMessage(), ex);
            // Only CONN_NOT_FOUND sets connectionLost, and nothing in this class sets it back to
            // false.
            if (ex.getCode() == SyncException.ErrorCode.CONN_NOT_FOUND) {
                connectionLost = true;
            }
            // Only SyncException is caught. Other exceptions propagate after the finally block.
            return -1;
        } finally {
            // This runs on both success and failure. Here source is the FoldersPlugin field,
            // because the local SyncSource is scoped to the try block.
            source.saveConfig();
        }
        return 0;
    }

}

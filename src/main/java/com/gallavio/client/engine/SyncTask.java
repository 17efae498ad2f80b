package com.gallavio.client.engine;

import app.sapi.SyncAnchor;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.contacts.sync.SyncConfigInfo;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;
import com.gallavio.sapisync.SyncEngine;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncException;
import com.gallavio.util.Logger;

import java.util.List;

import json.JsonArray;
import json.JsonObject;

import app.plugins.SyncSource;

import app.sync.model.SyncListener;

/**
 * Synchronizes a single source and keeps track of the error that stopped the sync.
 */
public class SyncTask {

    
    private SyncSource source = null;
    private SyncException syncError = null;
    
    private boolean cancelled;
    private boolean resumed;
    private int syncMode;

    protected final Customization customization;
    protected final Configuration configuration;

    
    
    /**
     * Runs on the caller's thread, because start() invokes run() directly.
     */
    private class SyncThread {
 
        private final SyncSource source;
        private SyncConfigInfo contacts;
        private SyncmlDeviceConfig syncSource;
        private SyncListener syncer;

        public SyncThread(SyncSource source) {
            this.source = source;
        }

        /**
         * Starts the synchronization of the synchronization sources included in
         * the SyncTask.
         */
        private void synchronize() throws SyncException {
            if(Logger.isLoggable(1)) {
                Logger.info(getLogTag(), "synchronize");
            }

            // Check if the sync was cancelled
            if (isCancelled(SyncTask.this)) {
                return;
            }

            if(Logger.isLoggable(1)) {
                Logger.info(getLogTag(), "Firing sync for source " + source.getLabel());
            }
            syncer = createSyncer(source, contacts, syncSource);
            
            app.sync.model.SyncSource f_source = source.getSource();

            try {
                // Cancellation is checked again after the syncer is built; even when cancelled,
                // the last sync timestamp below is still saved.
                if (!isCancelled(SyncTask.this)) {
                    int syncModeToRun;
                    // Only in sync mode 159 are the pending origins passed to deleteKeys;
                    // otherwise it receives null.
                    boolean originsSyncPending = (source.getConfig().getStatus() == 159) ? true : false;
                    List<String> originsToDel = originsSyncPending ? source.getConfig().getPendingOrigins() : null;
                    f_source.deleteKeys(originsToDel);
                    if(Logger.isLoggable(2)) {
                        Logger.debug(getLogTag(), "originsSyncPending=" + originsSyncPending);
                    }
                    // Ask for caps if we do not have them yet or if the capabilities from the server should be updated now
                    boolean forceServerCapsReq = false;
                    if(   configuration.isCredCheckPending()
                            ||   configuration.isForceServerCapsReq()
                            ||   configuration.getServerDeviceInfo() == null) {
                        forceServerCapsReq = true;
                    }
                    if(Logger.isLoggable(2)) {
                        Logger.debug(getLogTag(), "Asking for server caps: " + forceServerCapsReq);
                    }

                    // Check if we are resuming a sync
                    if (isResumed(SyncTask.this)) {
                        // A resumed sync derives its mode from the task's stored syncMode through
                        // the source, not from the source configuration.
                        syncModeToRun = source.getCountFor(getSyncMode(SyncTask.this));
                    } else {
                        syncModeToRun = f_source.getConfig().getMaxItems();
                    }
                    // If the source is not active and its anchor is 0, force a full sync
                    if (!source.isActive()) {
                        // The cast assumes an inactive source's anchor is a SyncAnchor; a
                        // ClassCastException ends up recorded as a CLIENT_ERROR below.
                        SyncAnchor anchor = (SyncAnchor)
                                f_source.getConfig().getAnchor();
                        if(anchor.getOffset() == 0) {
                            if(Logger.isLoggable(1)) {
                                Logger.info(getLogTag(), "Forcing a full sync because the anchor is zero");
                            }
                            syncModeToRun = 201;
                        }
                    }
                    syncer.onSourceSynced(f_source, syncModeToRun, forceServerCapsReq);
                }
                
                // Save the last sync time for this source
                long syncEndTime;
                // Active sources take the end time from their anchor offset; inactive ones query
                // the server, and a -1 from there is saved as is.
                if(source.isActive()) {
                    syncEndTime = ((SyncAnchor)source.getSource().getConfig().getAnchor()).getOffset();                    
                }
                else {
                    syncEndTime = getLastSyncTime(source);                   
                }
                
                source.getConfig().setLastSyncEndTime(syncEndTime);
                source.getConfig().save();
                
            } catch (Exception e) {
                // Other exceptions are wrapped as CLIENT_ERROR, so getSyncError only ever exposes
                // a SyncException.
                if (e instanceof SyncException) {
                    setSyncError(SyncTask.this, (SyncException)e);
                } else {
                    setSyncError(SyncTask.this, new SyncException(SyncException.ErrorCode.CLIENT_ERROR, e.toString()));
                }
            }
        }

        /**
         * Executes synchronize(), then resets the task.
         */
        public synchronized void run() {

            if(Logger.isLoggable(1)) {
                Logger.info(getLogTag(), "SyncThread.run " + source.getLabel());
            }

            // Built fresh for each run and handed to createSyncer in synchronize().
            contacts = configuration.buildDeviceInfo();
            syncSource = configuration.getSyncConfiguration();

            try {
                // Perform this sync source
                synchronize();
            } catch (Throwable t) {
                Logger.errorWithCause(getLogTag(), "Exception caught during synchronization", t);
            } finally {
                // reset runs even after a failure and clears cancelled; syncError is kept.
                reset();
            }
        }
    }
    
    /**
     * Creates a SyncTask
     */
    public SyncTask(Customization customization, Configuration configuration) {

        this.customization = customization;
        this.configuration = configuration;
        
        cancelled = false;
    }
    
    /**
     * Called from individual sync threads, should return a syncer object to run
     */
    protected SyncListener createSyncer(SyncSource source, SyncConfigInfo device,
            SyncmlDeviceConfig config) {
        
        return new SyncEngine(device, config, configuration);
    }
    
    /**
     * Get the last sync time from the server
     */
    protected long getLastSyncTime(SyncSource source) {
        
        // Any failure, including a missing field, is logged, and the method returns -1.
        SapiHandler sapiHandler = new SapiHandler(configuration,
                configuration.buildSyncConfig());
        try {
            // Get last sync time from the server
            JsonObject response = sapiHandler.query(
                    "profile",
                    "get-last-sync", null, null, null,
                    "GET");

            if(response.has("data")) {

                JsonObject data = response.getJsonObject("data");

                if(data.has("lastsynchronizations")) {

                    JsonArray lastSyncs = data.getJsonArray("lastsynchronizations");

                    // Search the info for this device and source
                    for(int i=0;i<lastSyncs.length();++i) {
                        JsonObject info = lastSyncs.getJsonObject(i);
                        String did = info.getString(
                                "deviceid");
                        // An entry must match both this device's id and the source URI; the first
                        // match is returned.
                        if(configuration.getSyncConfiguration().getDeviceId().equals(did)) {
                            String srcId = info.getString(
                                    "syncsource");
                            if (source.getSource().getConfig().getSourceUri().equals(srcId)) {
                                // Found the timestamp for the source
                                long ts = info.getLong(
                                        "endsync");
                                if(Logger.isLoggable(2)) {
                                    Logger.debug(getLogTag(), "Found PIM source "
                                            + "last sync end time " + ts);
                                }
                                return ts;
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            Logger.errorWithCause(getLogTag(),
                    "Cannot get PIM source last sync timestamp", e);
        }

        return  -1;
    }
    
    /**
     * Returns the synchronization error that blocked the sync (or null if no
     * error was detected).
     * @return The syncError itself.
     */
    public SyncException getSyncError() {
        return syncError;
    }

    /**
     * @return true if the sync error is a cancellation or the sync was
     * cancelled.
     */
    public boolean isStopped() {
        // A CANCELLED error counts as stopped even when cancelled is false; reset() leaves
        // syncError alone, and start() clears it before checking.
        if ((syncError != null) && (syncError.getCode() == SyncException.ErrorCode.CANCELLED)) {
            return true;
        }
        return cancelled;
    }

    /**
     * Returns true when a SyncException occurred during the sync.
     */
    public boolean hasSyncError() {
        return syncError != null;
    }

    private static String getLogTag() {
        return "SyncTask";
    }

    /**
     * Starts this SyncTask.
     */
    public void start() {
        syncError = null;
        if (isStopped()) {
            Logger.errorWith(getLogTag(), "Sync has been cancelled");
            return;
        }
        // Requires setSource beforehand; the source is captured when the SyncThread is created.
        syncThread = new SyncThread(source); 
        syncThread.run();
    }
    
    private SyncThread syncThread;

    public void setSource(SyncSource source) {
        this.source = source;
    }

    protected void reset() {
        // Copies the client nonce from freshly built device info into the configuration before
        // notifying of the change.
        if (configuration != null) {
            if (configuration.buildDeviceInfo() != null) {
                configuration.setClientNonce(configuration.buildDeviceInfo().clientNonce);
            }
            configuration.notifyChanged();
        }
        cancelled = false;
        syncThread = null;
    }

    /**
     * Static accessors through which the inner SyncThread reads and writes the task's state.
     */
    static boolean isCancelled(SyncTask task) {
        return task.cancelled;
    }

    static boolean isResumed(SyncTask task) {
        return task.resumed;
    }

    static int getSyncMode(SyncTask task) {
        return task.syncMode;
    }

    static void setSyncError(SyncTask task, SyncException se) {
        task.syncError = se;
    }
}

/*
 * Keeps a local metadata table of media items in step with a remote JSON media service. Incoming
 * items are written through per-media-type plugin sources, either one at a time (handleNewItem,
 * applyRemoteItem) or as one batch of table changes (sendItems). Each path then runs processItems,
 * which updates origin tables in the twin detector's stores and renames local files. setSyncMode
 * can fill two caches (a name+size+guid key to local id and remote date, and guid to id) that
 * transform and resolveMimeType read while they exist. sync() then drops the caches, resolves
 * parents, runs pending operations row by row, and refreshes the "uploaded" column in batches of
 * 200.
 */
package com.gallavio.client.source;

import android.net.Uri;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ImportStatusTracker;
import com.gallavio.client.controller.ItemUpdateCallback;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.ItemTransferDispatcher;
import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.engine.MetadataRefresher;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiOriginSyncTask;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.storage.LocalInfoWriter;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.AppLogger;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.FileConnection;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.rx.RxCursor;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import java.util.Optional;

import app.download.PendingDownload;
import app.download.PendingDownloadFactory;
import app.download.PendingDownloadStore;

import json.JsonArray;
import json.JsonObject;

import app.media3.AbstractMediaEntry;
import app.media3.MediaItem2;
import app.media3.MediaSourceProvider;

import app.mediametadata.BaseMetadata;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.TranscodingRelation;

import app.dialog.PlatformLocator;
import app.dialog.PreferenceStore;

import media.plugin.MediaTypePluginManager;

import app.sync.model.ItemTransformer;
import app.sync.model.SyncItem;
import app.sync.model.SyncSourceConfig;

import sync.source.ChangeTracker;
import sync.source.ReservePolicy;
import sync.source.TrackableSyncSource;

import store.ItemStore;
import twin.TwinDetector;

/**
 * The Sync Source implementation for Media Sync (from json server).
 */
public class MediaSyncSource extends TrackableSyncSource implements MediaSourceProvider, ItemTransformer, MetadataRefresher {

    private static final String TAG_LOG = "GallavioMediaSyncSource";

    /**
     * The same vector object is returned by getPendingOperations and getServiceNames and handed to
     * every MediaRemoteItemsRetriever, so changes through any holder are seen by all.
     */
    private Vector pendingOperations; 

    protected final Controller controller;
    /**
     * Stays -1 until getLocalKeys runs; each call resets it to 0 and counts the ids read, and
     * getRemoteCount reports this value.
     */
    private int itemCount = -1;    
    /**
     * Created in setSyncMode if it does not exist; thumbPreviewPath and thumbSmallPath build file
     * paths under it.
     */
    private final String thumbDir;
    private final String tempDir;
    private final String accountId;
    /**
     * Item store table
     */
    protected final Table table;
    /**
     * Supplies the metadata table through getStorage and is the target passed to
     * ParentResolver.resolve.
     */
    protected final BaseMetadata store;
    /**
     * Given to every plugin source made by MediaTypePluginManager.createSource and to the
     * ParentResolver.
     */
    protected final FolderSource itemStore;
    protected final Configuration configuration;
    protected final Customization customization;
    protected final BandwidthSaverController bandwidthSaver;

    /**
     * Used by updateUploadStatus to dispatch a new upload status after it is written;
     * processPendingItem creates its own separate dispatcher.
     */
    private final ItemTransferDispatcher uploadStatusUpdater;

    /**
     * Not final: setSyncMode sets it to null for any mode other than 201 or 205, and nothing in
     * this class sets it again, so updateRemoteStorage does nothing from then on.
     */
    private LocalInfoWriter remoteStorage;
	/**
	 * Passed unchanged to each MediaRemoteItemsRetriever made by createSyncTask.
	 */
	private ImportStatusTracker syncState;
	/**
	 * Null until deleteKeys is called; the list held at that moment goes into each retriever that
	 * createSyncTask builds afterwards.
	 */
	private List<String> excludedGuids;
	/**
	 * Receives the pending downloads made by notifyThumbnailCreated; when null those downloads are
	 * built but not stored.
	 */
	private final PendingDownloadStore mediaListener;
	/**
	 * Called by scheduleDownload for rows whose attributes are dirty but whose content is not.
	 */
	private final ItemUpdateCallback transferManager;
	/**
	 * Receives the pending uploads made by scheduleLocalUpload; when null the upload is built and
	 * dropped.
	 */
	private final PendingUploadRepository uploadQueue;
	/**
	 * May be null; then processReceivedItems writes no origin changes and getSupportedTypes
	 * returns only "omh".
	 */
	private final TwinDetector twinDetector;
	
	// cache of the local items keyed by name, size and guid, used for twin detection
	private Map<String, ItemTimestamps> remoteIndex = null;
	/**
	 * Filled together with remoteIndex. If the table scan fails, remoteIndex becomes null but this
	 * map keeps the rows read so far, and resolveMimeType keeps using it.
	 */
	private Map<String, String> guidToId = null;
	
    /**
     * Creates a new MediaSyncSource.
     *
     * @param config the sync source configiration
     * @param tracker object to log changes that occur to the source
     * @param thumbDir path of the directory hosting preview and thumbnails
     * @param tempDir path of the temp directory 
     */
    public MediaSyncSource(SyncSourceConfig config, 
                           ChangeTracker tracker, 
            			   String thumbDir, 
            			   String tempDir,
                           Vector pendingOperations,
                           String accountId,
                           BaseMetadata store,
                           FolderSource itemStore,
                           TwinDetector twinDetector,
                           LocalInfoWriter remoteStorage,
                           ItemUpdateCallback transferManager,
                           Controller controller) {
        // The base class takes the configuration and change tracker before any field here is set.
        super(config, tracker);

        this.controller = controller;
        // Read once from the controller; newSapiClient and isLocalFileAvailable use this copy.
        this.configuration = controller.getConfiguration();

        this.store = store;
        this.pendingOperations = pendingOperations;
        this.accountId = accountId;
        this.table = store.getStorage();
        this.itemStore = itemStore;
        this.twinDetector = twinDetector;        
        this.thumbDir = thumbDir;
        this.tempDir = tempDir;
        this.customization = controller.getCustomization();
        this.bandwidthSaver = controller.getBandwidthSaver();
        // Each source gets its own dispatcher instance.
        this.uploadStatusUpdater = new ItemTransferDispatcher();
        this.syncState = controller.getEventListener();
        this.mediaListener = controller.getEventBus();
        this.uploadQueue = controller.getUploadService();
        this.remoteStorage = remoteStorage;
        this.transferManager = transferManager;
    }

    @Override
    protected void clearTracker() {
        // The list of changes is never cleared here
    }
    
    /**
     * Checks if deletion of all items is allowed.
     */
    @Override
    protected boolean isLocalDeletionAllowed() {
        // Returning false makes the base class refuse deletion of all local items.
        return false;
    }
    
    /**
     * Each call makes a new downloader for one record, sharing this source's table and directories
     * and passing this source as the metadata refresher.
     */
    public ItemPreviewDownloader createItemTask(Record curRec) {
    	return new ItemPreviewDownloader(curRec, getTable(), tempDir, thumbDir, this);
    }
    
    /**
     * Returns the local row id, as a string, of the row holding the given guid, or null. With the
     * cache present, a guid missing from it yields null even if a row was added after the cache
     * was built; without the cache, the first matching row in the table is used.
     */
    @Override
    public String resolveMimeType(String guid) {
    	// Perform efficient search using a cache
    	if(guidToId != null) {
    		return lookupGuid(guid, guidToId);
    	} else {
    		return queryIdByGuid(guid);
    	}
    }
    
    @Override
    public AbstractMediaEntry createItem(String key,
    		String type, char op, String task, JsonObject payload, String xType) throws JSONException {
    	// Every created item is a PayloadItem, which the cast-based code below (transform,
    	// createView, handleNewItem) depends on.
    	return new PayloadItem(key, type, op, task, payload, xType);
    }
    
    /**
     * Example: id "42" and thumbDir "/data/t" give "/data/t/thumb_preview_42_v13.jpg".
     */
    public String thumbPreviewPath(String id) {            
        return buildPath(thumbPreviewName(id), getThumbDir());
    }

    /**
     * Example: id "42" and thumbDir "/data/t/" give "/data/t/thumb_small_42_v13", with no file
     * extension.
     */
    public String thumbSmallPath(String id) {
        return buildPath(thumbSmallName(id), getThumbDir());
    }

    /**
     * Returns the same item renamed to the id of a matching local row, or null when no row
     * matches. Matching uses the cached index while it exists, else one table query per item; both
     * accept a row only under the same remote-date rule.
     */
    @Override
    public SyncItem transform(SyncItem syncItem) {
    	if(remoteIndex != null) {
    		return matchRemoteItem(syncItem, remoteIndex);
    	} else {
    		return matchItemFromDb(syncItem);
    	}
    }

    public String thumbSmallName(String id) {
        return "thumb_small_" + id + "_v13";
    }
    
    public String thumbPreviewName(String id) {            
        return "thumb_preview_" + id + "_v13" + ".jpg";            
    }
    
    public final String getThumbDir() {
        return thumbDir;
    }

    public final String getTempDir() {
        return tempDir;
    }
    
    @Override
    public SapiSyncTask createSyncTask(SapiSyncSettings settings) {
    	// A new retriever is built on each call, so it picks up the current supported types and
    	// excluded guids.
    	return new MediaRemoteItemsRetriever(settings, 
                getPendingOperations(), getSupportedTypes(), getExcludedGuids(), accountId,
                controller.getMediaController(),
                syncState);
    }

    private Vector<String> getPendingOperations() {
        return pendingOperations;
    }

    /**
     * Returns the same vector as getPendingOperations.
     */
    public Vector<String> getServiceNames() {
        return pendingOperations;
    }
    
    /**
     * The item name must be the numeric local id and the item a PayloadItem. The plugin for its
     * media type fills a fresh record with that id, comparing with the current row (old, null if
     * none), and returns the playback info; the record is then written back. Any exception is
     * logged and rethrown as a NonBlockingSyncException with LOCAL_STORAGE_ERROR.
     */
    protected PlaybackInfo createView(SyncItem item) throws SyncException {
        Record old = null;
        Cursor2 results = null;
        try {
            PayloadItem account = (PayloadItem) item;
            long id = Long.parseLong(item.getName());
            // Returned unchanged only if the plugin call is never reached with a result, which
            // here means an exception was thrown first.
            PlaybackInfo dirInfo = PlaybackInfo.EMPTY;
            try {
                table.open();
                TableFilter where = table.newChangeFor(id);
                results = table.queryFiltered(where);
                if (results.hasMoreElements()) {
                    old = results.nextElement();
                }

                // A new record carrying only the id, so the plugin decides which columns are
                // written by updateRecord.
                Record record = table.newRecordWithId(id);
                dirInfo = MediaTypePluginManager.createSource(account.getPayload().getMediaType(), itemStore,
                        controller.getMessageHelper()).createView(record, old, account);
                
                // update the track item
                table.updateRecord(record);
              
            } catch (Throwable t) {
                // If the failure came before queryFiltered returned, results is null; the
                // NullPointerException from close is swallowed here and the original failure is
                // rethrown.
                try {
                    results.close();
                }
                catch (Exception e) {}
                // Exceptions go on to the outer handler and are converted there; Errors pass
                // through it unchanged.
                throw t;
            }
            try {
                results.close();
            }
            catch (Exception e) {}
            return dirInfo;
        } catch (Exception e) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot update metadata table", e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }
    }

    /**
     * First lets processReceivedItems update origin tables for every item, then handles only items
     * with status 0: each is looked up by its numeric name and, for kind 'U', applyRemoteUpdate
     * renames the local file. Failures of single items do not stop the loop; only the last
     * NonBlockingSyncException is thrown at the end.
     */
    protected void processItems(ArrayList<SyncItem> items) throws NonBlockingSyncException {
    	AppLogger.traceWith(TAG_LOG, () -> "itemsReceived");
        Record item = null;
        
        processReceivedItems(items);
        
        NonBlockingSyncException exception = null;
        for (SyncItem i : items) {
        	// sendItems sets status 0 only on items whose change was applied, so failed or
        	// unapplied items skip the lookup and rename.
        	if (i.getStatus() != 0) {
        		continue;
        	}
        	// Null when no row has that id or the table could not be read; such items are logged
        	// and skipped.
        	item = findLocalItem(i);
        	if (item == null) {
        		AppLogger.errorWith(TAG_LOG, () -> "Cannot find received item: " + i.getName());
        		continue;
        	}
        	try {
        		// Only updates can carry a server-side rename; new and deleted items need nothing
        		// past the origin update.
        		if (i.getKind() == 'U') {
	        		applyRemoteUpdate(item, i);
        		}
	        } catch (NonBlockingSyncException ex) {
	            // retain the exception and keep on with the other items
	            exception = ex;
	        }
        }
        if (exception != null) {
            // Earlier exceptions from the loop are lost; only the last one reaches the caller.
            throw exception;
        }
    }
    
    @Override
    public Record prepareItem(Record item) {
    	// Same as refreshMetadata with notification on.
    	return refreshMetadata(item, true);
    }
    
    @Override
    public String getParentGuid(Record item) {
    	// Returns the preview thumbnail path for the record key, e.g. key 42 gives
    	// "<thumbDir>/thumb_preview_42_v13.jpg".
    	return thumbPreviewPath(item.getKey().toString());
    }
    
    @Override
    public String getGuid(Record item) {
        // Returns the small thumbnail path for the record key, e.g. key 42 gives
        // "<thumbDir>/thumb_small_42_v13".
        return thumbSmallPath(item.getKey().toString());
    }
    
    /**
     * Fetches the item from the server through the generic retriever, writes it through
     * applyRemoteItem and returns the row read back from the table. On any failure, including a
     * key that is not a Long, the error is logged and the record passed in is returned.
     */
    @Override
    public Record refreshMetadata(Record item, boolean notification) {
    	
    	Object key = item.getKey(); 
    	
    	AppLogger.traceWith(TAG_LOG, () -> "refreshItemMetadata " + key);
    	
    	String guid = item.getString(item.getColumnIndex("guid"));
    	String mediaType = item.getString(item.getColumnIndex("media_type"));
    	try {
    		Long id = (Long)item.getKey();
    		uploadAndApply(item, id, guid, mediaType, false, notification);
    		// Read again so the caller sees the values the plugin stored rather than the stale
    		// input record.
    		item = MediaMetadataUtils.findItemByKey(item.getKey(), getTable());
    	} catch (Exception ex) {
    		AppLogger.errorWithCause(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, ex);
    	}
    	return item;
    }
    
    /**
     * Used when revalidating items with upload status 4 or 8, so it asks the origin-specific task
     * and notifies listeners of the write.
     */
    private SyncItem uploadItem(final Record item, 
    		final Long itemId, final String guid, final String mediaType, final boolean refreshUploaded) throws JSONException, SyncException {
    	return uploadAndApply(item, itemId, guid, mediaType, refreshUploaded, true);
    }
    
    /**
     * Fetches the item, renames it to the local id and applies it. A null fetch result becomes a
     * JSONException. An IOException from opening the table is only logged and the fetched item is
     * still returned; a SyncException from applyRemoteItem propagates.
     */
    private SyncItem uploadAndApply(final Record item, final Long itemId, final String guid, final String mediaType,
    		final boolean refreshUploaded, boolean notification) throws JSONException, SyncException {
    	
    	AppLogger.traceWith(TAG_LOG, () -> "refreshMetadata " + guid);
    	
		final SyncItem update = fetchRemoteItem(item, itemId, guid, mediaType, refreshUploaded); 
		if (update == null) {
			AppLogger.errorWith(TAG_LOG, () -> "Metadata cannot be refreshed");
			throw new JSONException("No proper JSON response to process");
		}

		try {
			table.open();
	        // fetchRemoteItem names the item with the guid, but applyRemoteItem parses the name as
	        // the numeric row id, so this must come first.
	        update.setName(String.valueOf(itemId));
			applyRemoteItem(update, notification);
		} catch (IOException ex) {
			AppLogger.errorWith(TAG_LOG, () -> "Cannot refresh metadata");
		} 
		
		return update;
    }
    
    /**
     * Same fetch as uploadAndApply but the row is written through createView(SyncItem), which also
     * returns the playback info; no notify flag is passed.
     */
    private PlaybackInfo fetchItemMetadata(final Record item, 
            final Long itemId, final String guid, final String mediaType) throws JSONException, SyncException {
    	
    	AppLogger.traceWith(TAG_LOG, () -> "refreshMetadataTemporaryInfo " + guid);
    	
		final SyncItem update = fetchRemoteItem(item, itemId, guid, mediaType, false); 
		if (update == null) {
			AppLogger.errorWith(TAG_LOG, () -> "Metadata cannot be refreshed");
			throw new JSONException("No proper JSON response to process");
		}
		update.setName(String.valueOf(itemId));
		//update the metadata
		return createView(update);
    }

    /**
     * Built from the row currently stored for the id, not from the record given to the caller.
     */
    private String getItemReference(Long itemId) {
        return ItemReference.build(MediaMetadataUtils.findItemByKey(itemId, table));
    }
   
    /**
     * Asks the server for one item by guid, using the origin-specific task when refreshUploaded is
     * true, else the generic retriever. Returns a PayloadItem of kind 'U' named by the guid, or
     * null when the request fails, the task gives no result, or (in refresh mode) the server has
     * no entry.
     */
    private SyncItem fetchRemoteItem(final Record item, 
    		final Long itemId, 
    		final String guid, 
    		final String mediaType,
    		final boolean refreshUploaded) throws JSONException {
    	final SapiSyncSettings settings = newSapiClient();
    	
    	SapiSyncTask.Result task = null;
    	try {
    		if (refreshUploaded) {
    			task = createSapiRequest(settings, mediaType).fetchItem(guid, getItemReference(itemId));
    		} else {
    			task = createSyncTask(settings).fetchItem(guid, getItemReference(itemId));
    		}
    	} catch (SapiException ex) {
    		// Maps the service error code to an upload status; a null result means the code has no
    		// mapping and the row is left as it is.
    		Long uploadStatus = MediaMetadataUtils.getMediaCodeValue(ex.getCode());
    		if (uploadStatus != null) {
    			// The guid is passed, so the row also gets that guid and synchronized set to 1.
    			updateUploadStatus(itemId, uploadStatus, guid);
    		}
    		return null;
    	}
    	if (task != null) {
    		// In refresh mode a missing entry means the server no longer has the item; a row with
    		// a local file is reset and queued for upload again, and null is returned in every
    		// case.
    		if (refreshUploaded && task.entry == null) {
    			if (MediaMetadataUtils.hasLocalPath(item)) {
    				AppLogger.info(TAG_LOG, () -> "Local item not found online, rescheduling upload");
    				// Clears the guid and sets status 3 with the dirty flags before queuing, so
    				// the row is treated as new local content.
    				markItemDirty(item.getKey());
    				scheduleLocalUpload(item);
    			}
    			AppLogger.errorWith(TAG_LOG, () -> "Item not found online");
    			return null;
    		}

	    	// The payload carries the id object and url from the server entry; the item keeps the
	    	// guid that was asked for as its name until callers rename it.
	    	final JsonObject realGuid = task.entry.id;
	    	final MediaItem2 payload = new MediaItem2(realGuid, task.entry.url);
	    	return new PayloadItem(guid, getType(), 'U', null, payload);
    	}
    	return null;
    }
    
    /**
     * The media type picks the origin through the plugin manager, e.g. a type with an origin URI
     * gets a task aimed at that origin.
     */
    private SapiSyncTask createSapiRequest(SapiSyncSettings settings, String origin) {
    	String originUri = MediaTypePluginManager.getOrigin(origin);
		return new SapiOriginSyncTask(settings, origin, originUri);
	}

    protected SapiSyncSettings newSapiClient() {
    	// A new settings object per call, built from the configuration held by this source.
    	return new SapiSyncSettings(configuration);
    }
    
    // --------------------------------------------------- Private details

    /**
     * Returns the item with matching key from the database
     */
    private Record findLocalItem(SyncItem item) {
        Cursor2 results = null;
       	// Parsed outside the try, so a non-numeric name throws NumberFormatException out of this
       	// method.
       	Long id = Long.valueOf(item.getName());
       	Record record = null;
	    try {
	        table.open();
	        TableFilter where = table.newChangeFor(id);
	        results = table.queryFiltered(where);
	        if (results.hasMoreElements()) {
	            record = results.nextElement();
	        } else {
	        	AppLogger.debugWith(TAG_LOG, () -> "Cannot find item with id: " + id);
	        }
	        results.close();
        } catch (IOException ex) {
          	AppLogger.errorWith(TAG_LOG, () -> "Failed to retrieve item with id: " + id);
        } finally {
            if (results != null) {
                try {
                   	results.close();
                }
                catch (Exception e) {}
            }
	    }
	    return record;
    }

    /**
     * Joins with one slash: "/a" and "x" give "/a/x", and "/a/" and "x" also give "/a/x".
     */
    public String buildPath(String item, String parentDir) {
        StringBuilder path = new StringBuilder();
        path.append(parentDir);
        if (!parentDir.endsWith("/")) {
            path.append("/");
        }
        path.append(item);
        return path.toString();
    }

    /**
     * Checks if there is enough storage for the item.
     * @param itemSize
     * @param parentDir
     * @throws StorageLimitException
     */
    public void checkStorageSpace(long itemSize, String parentDir) throws StorageLimitException {
    	// The reserve policy decides whether itemSize fits given the available block count,
    	// unreserved block count and block size of parentDir. A StorageLimitException from the
    	// policy passes through unchanged; any other Throwable, such as a failing preference store
    	// lookup, is logged and turned into a StorageLimitException for the same size and policy,
    	// so callers handle one exception type.
    	ReservePolicy policy = customization.getLocalStorageReservePolicy();

    	AppLogger.traceWith(TAG_LOG, () -> "Checking storage space before downloading item to directory " + parentDir);
    	
        try {            
        	PreferenceStore store = PlatformLocator.getPreferenceStoreService();
            policy.reserve(itemSize, parentDir, 
        			       store.getAvailableBlockCount(parentDir),
        			       store.getUnreservedBlockCount(parentDir), 
        			       store.getBlockSize(parentDir));
            
            AppLogger.debugWith(TAG_LOG, () -> "Enough storage space");
        } catch (StorageLimitException ex) {
            throw ex;
        } catch (Throwable t) {
        	AppLogger.errorWith(TAG_LOG, () -> "Unknown error while checking storage space: device may be full");
            throw new StorageLimitException(itemSize, policy);
        } 
    } 
    
    /**
     * Creates a pending download for the item, if its local file exists.
     * 
     * @param item the item
     */
    private void notifyThumbnailCreated(Record item) {
        // The pending download records the row, its icon-size flags and the directory that holds
        // the file; nothing is queued when the file is missing.
        String path = MediaMetadataUtils.getItemPath(item);
    	File f = new File(path);
    	if (f.exists()) {
            PendingDownload pending = PendingDownloadFactory.createPending(item, getItemFlags(item), f.getParent());
    		if (mediaListener != null) {
    			mediaListener.insert(pending);
    		}
    	}
    }
    
    /**
     * Rows without a local path are skipped, so only items with a file on the device are queued;
     * factory or queue errors are logged, not thrown.
     */
    private void scheduleLocalUpload(final Record item) {
    	if (!MediaMetadataUtils.hasLocalPath(item)) {
    		return;
    	}
    	try {
    		PendingUpload upload = PendingUploadFactory.createPendingUpload(item, getItemFlags(item));
            if (uploadQueue != null) {
            	uploadQueue.insert(upload);
            }
    	} catch (Exception ex) {	    	
    		AppLogger.errorWithCause(TAG_LOG, () -> "Failed to schedule item upload", ex);
    	}
    }
    
    /**
     * Creates the thumbnail and temp directories if missing, logging but ignoring any failure,
     * before the base class takes the mode.
     */
    @Override
    public void setSyncMode(int syncMode) throws SyncException {
    	
    	// make sure that the thumbnail directory exists
    	try {
    		FileConnection fc = new FileConnection(thumbDir);
    		if(!fc.exists()) {
    			fc.mkdir();
    		}
    		fc.close();
    	} catch(Exception e) {
    		AppLogger.errorWithCause(TAG_LOG, () -> "Cannot create thumbnails directory: " + thumbDir, e);
    	}
    	
    	try {
    		FileConnection fc = new FileConnection(tempDir);
    		if(!fc.exists()) {
    			fc.mkdir();
    		}
    		fc.close();
    	} catch(Exception e) {
    		AppLogger.errorWithCause(TAG_LOG, () -> "Cannot create temporary directory to sync: " + tempDir, e);
    	}
    	
    	super.setSyncMode(syncMode);
    	// Only modes 201 and 205 build the twin-detection caches; any other mode drops both caches
    	// and the remote storage writer.
    	if(syncMode != 201 && syncMode != 205) {
			this.remoteStorage = null;
			this.remoteIndex = null;
			this.guidToId = null;
		} else {
			//build twin detection map, cached for transform
			this.remoteIndex = buildRemoteIndex();
		}
    }
    
    /**
     * Scans every row, keying each by name+size+guid to its local id and remote date, and records
     * guid to id in a new guidToId map. Rows with the same key overwrite earlier ones. On any
     * exception the method returns null, so transform falls back to per-item table queries.
     */
    private Map<String, ItemTimestamps> buildRemoteIndex() {
    	AppLogger.traceWith(TAG_LOG, () -> "buildTwinDetectionMap");
    	
    	HashMap<String, ItemTimestamps> map = new HashMap<String, ItemTimestamps>();
    	guidToId = new HashMap<String, String>();

        Record item = null;
        Cursor2 r = null;
        
        try {
            table.open();
            TableFilter tf = new TableFilter();
            tf.setColumns(new String[] {"id", "name", "size", "remote_last_update", "guid"});
            r = table.queryFiltered(tf);
            
            while(r.hasMoreElements()) {
            	item = r.nextElement();
            	
            	String name = item.getString(item.getColumnIndex("name"));
            	Long size = item.getLongOrNull(item.getColumnIndex("size"));
            	Long remote_last_update = item.getLongOrNull(item.getColumnIndex("remote_last_update"));
            	String guid = item.getString(item.getColumnIndex("guid"));
            	//build composite key & rid
            	String composite = buildTwinKey(name, size, guid);
            	// The row key is taken as a Long; a row whose key is of another type fails the
            	// cast and ends the scan through the catch below.
            	map.put(composite, newTimestamps((Long) item.getKey(), remote_last_update));
            	guidToId.put(guid, String.valueOf(item.getKey()));
            }
            
        } catch (Exception ex) {
        	map = null;
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot build twin detection map", ex);
        } finally {
            if (r != null) {
                try {
                    r.close();
                }
                catch (Exception e) {}
            }
        }
        return map;
    }
    
    /**
     * Concatenates the parts with no separator and skips nulls: "a.jpg", 1200, "g1" give
     * "a.jpg1200g1", and a null or empty guid gives "a.jpg1200".
     */
    private String buildTwinKey(String name, Long size, String guid) {
    	StringBuilder build = new StringBuilder();
    	if (name != null) {
    		build.append(name);
    	}
    	if (size != null) {
    		build.append(size);
    	}
    	if (guid != null) {
    		build.append(guid);
    	}
    	return build.toString();
    }
    
    /**
     * Value stored in remoteIndex: the local row id and the remote last update time read from that
     * row.
     */
    private class ItemTimestamps {
    	public Long localId;
    	public Long remoteLastUpdate;
    	public ItemTimestamps(Long localId, Long remoteLastUpdate) {
    		this.localId = localId;
    		this.remoteLastUpdate = remoteLastUpdate;
    	}
    }
    
    private ItemTimestamps newTimestamps(Long localId, Long remoteLastUpdate) {
		return new ItemTimestamps(localId, remoteLastUpdate);
	}

	/**
	 * Tries the key with the server id first, then the key with name and size only, which is where
	 * rows with a null or empty guid are indexed. A row found is accepted when its stored remote
	 * date is null or not positive, or equals the server date: a stored 1000 matches server date
	 * 1000 but not 999. Otherwise null is returned.
	 */
	private SyncItem matchRemoteItem(SyncItem item, Map<String, ItemTimestamps> remoteIndex) {
		// replace the item key with the one of the corresponding local item
		MediaItem2 old = ((PayloadItem) item).getPayload();
		String composite = buildTwinKey(old.getName(), old.getSize(), old.getId());	
		ItemTimestamps timestamps = remoteIndex.get(composite);
		if (timestamps == null) {
			timestamps = remoteIndex.get(buildTwinKey(old.getName(), old.getSize(), null));
		}
		if (timestamps != null) {
			Long localId = timestamps.localId;
			Long remoteLastUpdate = timestamps.remoteLastUpdate;
			if (remoteLastUpdate == null || remoteLastUpdate <= 0) {
				item.setName(localId.toString());
				return item;
			} else {
				long serverDate = old.getDate();
				// The stored Long is unboxed, so this compares values, not references.
				if (remoteLastUpdate == serverDate) {
					item.setName(localId.toString());
					return item;
				}
			}
		} 
		return null;
	}
	
	@Override
	public int handleDeletedItem(String guid) throws SyncException {

		// The guid argument is parsed as the numeric local row id throughout this method.
		AppLogger.debugWith(TAG_LOG, () -> "deleteItem " + guid);
		
		//build file from the stored path of the item keyed by <guid>, delete from disk
		FileConnection fc = null;
		try {
			// File deletion errors, including a non-numeric guid, are only logged; the metadata
			// removal below still runs.
			Record record = MediaMetadataUtils.findItemByKey(Long.valueOf(guid), table);
			String itemPath = record != null ? MediaMetadataUtils.getItemPath(record) : null;
			if (StringUtil.isNotBlank(itemPath)) {
				fc = new FileConnection(itemPath);
				if (fc.exists()) {
					fc.delete();
				}
			}
		} catch (Exception ex) {
			AppLogger.errorWithCause(TAG_LOG, () -> "Cannot delete item", ex);
		} finally {
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception ex) {}
		}	
		//remove metadata item
		MediaMetadataUtils.removeFromDigitalLifeById(Long.valueOf(guid), table);
		//send de-association events
		ArrayList<SyncItem> events = new ArrayList<SyncItem>();
		SyncItem item = new SyncItem(guid);
		events.add(0, item);
		// Runs the same post-processing as other changes for this id before the base class records
		// the deletion.
		processItems(events);
		return super.handleDeletedItem(guid);
	}

	@Override
	public boolean shouldFilter(String key, boolean include) {
		// The result is the same as the base class result in every case.
		boolean accepted = super.shouldFilter(key, include);
		if (accepted) {
			return accepted;
		}
		return false;
	}

	/**
	 * Queries rows with the same name and size and looks only at the first. A row whose guid is
	 * non-blank and differs from the server id is rejected; otherwise the same remote-date rule as
	 * matchRemoteItem applies. Only IOException is caught and logged; null is returned when
	 * nothing matches.
	 */
	private SyncItem matchItemFromDb(SyncItem item) {
		MediaItem2 i = ((PayloadItem) item).getPayload();
		String name = i.getName();
		long size = i.getSize();
		long date = i.getDate();
		Cursor2 results = null;
		try {
			table.open();
			TableFilter tf = table.newChange();
            tf.addCondition(table.getColumnIndex("name"), true, 0, name);
            tf.addCondition(table.getColumnIndex("size"), true, 0, size);
            tf.setColumns(new String[] {"id", 
            		                     "name", 
            		                     "size", 
            		                     "remote_last_update", 
            		                     "guid"});
            results = table.queryFiltered(tf);
            if(results != null && results.hasMoreElements()) {
                Record record = results.nextElement();
                Long localId = record.getLong(record.getColumnIndex("id"));
            	Long remoteLastUpdate = record.getLongOrNull(record.getColumnIndex("remote_last_update"));
            	String localGuid = record.getString(record.getColumnIndex("guid"));
            	
            	String serverGuid = i.getId();
            	// A blank local guid means the row has not been linked to a server item yet, so
            	// any server id may match it.
            	if(StringUtil.isNotBlank(localGuid) &&  !localGuid.equals(serverGuid)) {
            		// do not match items with different guids
            		return null;
            	}
            	
            	if (remoteLastUpdate == null || remoteLastUpdate <= 0) {
    				item.setName(localId.toString());
    				return item;
    			} else {
    				if (remoteLastUpdate == date) {
    					item.setName(localId.toString());
    					return item;
    				}
    			}
            	
            }
        } catch (IOException ex) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot check for twins", ex);
        } finally {
            if (results != null) { 
            	results.close();
            }
        }
		return null;
	}

	/**
	 * Turns each received item into a change for the twin detector's store that owns its origin:
	 * kind 'N' makes a new origin record, 'U' refills the existing origin record, and other kinds
	 * remove it. Changes are grouped per store and applied as one batch per store; a failing store
	 * is logged and the others still run. Every item name must be numeric.
	 */
	private void processReceivedItems(ArrayList<SyncItem> items) {
		
    	AppLogger.info(TAG_LOG, () -> "Updating origin metadata for received items");
    	
		if(this.twinDetector != null) {
			//UPDATE ORIG_KEYS FOR THIS RECORD
			Map<ItemStore, Vector<Table.TableChange>> tc = new HashMap<ItemStore, Vector<Table.TableChange>>();
			for(final SyncItem i: items) {
				Long id = Long.valueOf(i.getName());
				if(i.getKind() == 'N') {
					final MediaItem2 payload = ((PayloadItem) i).getPayload();
					final MediaItem2.Origin origin = payload.getOrigin();
					if(origin != null) {
						ItemStore store = twinDetector.findStoreForOrigin(payload.getOriginName());
						if(store != null) {
							Table table = store.getTable(); 
							// This local table shadows the field, so the record belongs to the
							// origin store's table, not to the metadata table.
							Record modified = table.newRecord();
							store.fillRecord(modified, origin, id);
							Table.TableChange change = table.new TableChange(0, modified);
							
							//BUFFER UPDATE FOR APPLY TO LOCAL METADATA TABLE
							addToTwinGroup(change, store, tc);
						}
					}
				} else if(i.getKind() == 'U') {
					final MediaItem2 payload = ((PayloadItem) i).getPayload();
					final MediaItem2.Origin origin = payload.getOrigin();
					if(origin != null) {
						ItemStore store = twinDetector.findStoreForOrigin(payload.getOriginName());
						if(store != null) {
							// Updates are skipped when the store has no record for the id, so no
							// new origin row is created for an update.
							Record original = store.getMetadataItem(id);
							if(original != null) {
								store.fillRecord(original, origin, id);
								Table.TableChange change = store.getTable().new TableChange(1, original);
								
								//BUFFER TABLE CHANGE FOR COMMIT
								addToTwinGroup(change, store, tc);
							}
						}
					}
				} else {
					ItemStore store = twinDetector.findStoreForItem(id);
					if(store != null) {
						Record original = store.getMetadataItem(id);
						if(original != null) {
							// A delete change carries only the key of the origin record.
							Table.TableChange change = store.getTable().new TableChange(2, original.getKey());
							//BUFFER TABLE CHANGE FOR COMMIT
							addToTwinGroup(change, store, tc);
						}
					}
				}
			}
			for(ItemStore store: tc.keySet()) {
				try {
					store.getTable().open();
					store.getTable().applyBatchVector(tc.get(store));
				} catch(Exception e) {
					AppLogger.errorWithCause(TAG_LOG, () -> "Failed to update origin metadata table", e);
				}
			}
		}
	}
	
	/**
	 * Groups changes by store, keeping the order in which they were added.
	 */
	private void addToTwinGroup(Table.TableChange change, ItemStore store, Map<ItemStore, Vector<Table.TableChange>> tc) {
		if(!tc.containsKey(store)) {
			tc.put(store, new Vector<Table.TableChange>());
		}
		tc.get(store).add(change);
	}

	protected void performPendingOps() throws SyncException { 
        AppLogger.debugWith(TAG_LOG, () -> "Perform pending operations");
    	// Checked before the scan starts and after each item, so a cancelled sync stops between
    	// rows.
    	checkCancelled();
        Cursor2 r = null;
        try {
            table.open();
            TableFilter tf = new TableFilter();
            tf.setColumns(new String[] {"id"});
            r = table.queryFiltered(tf);
            while(r.hasMoreElements()) {
                // Only ids are read by the scan, so the full row is loaded again here; a row
                // deleted meanwhile gives null, which processPendingItem ignores.
                final Record item = MediaMetadataUtils.findItemByKey(r.nextElement().getKey(), table);
            	try {
            		processPendingItem(item);
            	} catch (Exception ex) {
            		// Errors of one row are logged and the scan goes on with the next row.
            		AppLogger.errorWithCause(TAG_LOG, () -> "Error while performing pending operation for item: " + item.getKey(), ex);
            	}
            	checkCancelled();
            }
        } catch (Exception ex) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Error while performing pending operations", ex);
        } finally {
            if (r != null) { 
            	r.close();
            }
        }
	}
	
    /**
     * Works through one row in a set order: re-download if the remote binary is dirty (rows with a
     * local path only), then local deletion for rows marked deleted, then by upload status: 4 or 8
     * is revalidated on the server, 9 with a local file is uploaded, and otherwise a dirty row
     * with clean content is downloaded, or a row with status 0, 1 or 3 whose file is missing is
     * deleted.
     */
    protected void processPendingItem(Record item) throws Exception {
    	if (item == null) {
            return;
    	}
		Long id = item.getLong(table.getColumnIndex("id"));
		//FIRST PERFORM REMOTE DIRTY CHECK
		if (MediaMetadataUtils.hasLocalPath(item)) {
        	checkRemoteDirty(item);
		}
		if(MediaMetadataUtils.isDeleted(item)) {    			
			deleteItemLocal(id);
			// A deleted row gets no further handling after local deletion.
			return;
		}
		Long status = item.getLong(table.getColumnIndex("upload_content_status"));    		
		String guid = item.getString(item.getColumnIndex("guid"));
		String mediaType = item.getString(item.getColumnIndex("media_type"));
		if(MediaMetadataUtils.isUploadStatusFourOrEight(item)) {   
			// the item is not validated yet, revalidate it
			AppLogger.debugWith(TAG_LOG, () -> "Item is not yet validated. Check from server");
			uploadItem(item, id, guid, mediaType, true);
		} else if(MediaMetadataUtils.hasLocalPath(item) && MediaMetadataUtils.isUploadStatusNine(item)) {
			// A new dispatcher per call, separate from uploadStatusUpdater.
			ItemTransferDispatcher updater = new ItemTransferDispatcher();
			updater.startUpload(id, table, this, controller.getUploadService(), controller.getTaskQueue());
		} else {
			//REMOVE PASSIVE PERSISTED METADATA ITEMS 
			String path = item.getStringValue(item.getColumnIndex("item_path"));
			String uri = item.getString(item.getColumnIndex("item_uri"));
			boolean dirty = TupleUtils.isDirty(item);
			boolean dirtyData = TupleUtils.isDirtyContent(item);
			//only if dirty attribute is set but not dirty content
			if(dirty && !dirtyData) {
				// Only attribute changes are pending, so the row is handed to the transfer
				// callback rather than uploaded again.
				scheduleDownload(item);	
			} else {
				//DELETE ONLY IF SHOULD HAVE BEEN LOCALLY AVAILABLE
				boolean needsDownload = 
						(status == 3 ||
			    		 status == 1 ||
			    		 status == 0);
				// The uri is tried before the file path; a row is deleted only when neither gives
				// a readable file.
				if(needsDownload && !isLocalFileAvailable(path, uri)) {
					AppLogger.info(TAG_LOG, () -> "Item is pending upload but there is no local file, removing from digital life");
					MediaMetadataUtils.deleteItem(item.getKey(), table);
				}
			}
		}
    }

	@Override
    public void sendItems(Vector<SyncItem> items) throws SyncException {
       	// Builds one table change per new, updated or deleted item, applies them all in one batch
       	// and then post-processes the items whose change was applied. If the table cannot be
       	// opened the method returns without touching any item.
       	Vector<Table.TableChange> cv = null;
       	try {
       		table.open();
       		cv = new Vector<Table.TableChange>();
       	} catch (IOException e) {
       		AppLogger.errorWithCause(TAG_LOG, () -> "Cannot access metadata table", e);
       		return;
       	}
       	Vector<SyncItem> changeItems = new Vector<SyncItem>();
	    for (SyncItem item : items) {
	       	checkCancelled();
	       	// Items keep -1 when their change was built without error and 1 when building it
	       	// threw; only applied items are later set to 0.
	       	int statusCode = -1;
	       	// Comparing the size before and after lets the loop keep only items that queued a
	       	// change, e.g. a delete whose row no longer exists queues nothing.
	       	int queued = cv.size();
	        
	        try {
	            if (item.getKind() == 'N') {
	                addNewItemChange(item, cv);
	            } else if (item.getKind() == 'U') {
	                addUpdatedItemChange(item, cv);
	            } else {
	                addDeletedItemChange(item, cv);
	            }
	        } catch (Exception e) {             
	            statusCode = 1;
	            AppLogger.errorWithCause(TAG_LOG, () -> "Exception while applying change", e);
	        }
	        item.setStatus(statusCode);
	        if (cv.size() > queued) {
	        	changeItems.addElement(item);
	        }
	    }
	    boolean applied = false;
	    try {
	        table.applyBatchVector(cv);
	        applied = true;
       	} catch(Exception e) {
       		AppLogger.errorWithCause(TAG_LOG, () -> "Failed to apply operations", e);
       	} finally {
       		//CREATE AND FIRE EVENTS
       		ArrayList<SyncItem> events = new ArrayList<SyncItem>();
            // Each change is paired with the item that queued it. Items get status 0 only when
            // the batch was applied.
            for (int i = 0; applied && i < cv.size(); i++) {
    			Table.TableChange tc = cv.elementAt(i);
    			SyncItem item = changeItems.elementAt(i);
    			Record r = tc.getRecord();
    			if(item.getKind() == 'N') {
    				// New rows get their key when the batch is applied, so the item is renamed to
    				// it here for the numeric-name lookups in processItems.
    				item.setName(r.getKey().toString());
    			}
    			item.setStatus(0);
    			events.add(item);
    		}
            // Runs inside finally, so it also runs with an empty list when the batch failed; a
            // NonBlockingSyncException it throws leaves this method.
            processItems(events);
       	}
    }
    
	@Override
	protected int handleNewItem(SyncItem item) throws SyncException {
        // The plugin for the item's media type fills a new record, which is inserted; the item is
        // renamed to the new key and post-processed before its tracking result is returned. Insert
        // failures become a NonBlockingSyncException.
        try {
            PayloadItem a = (PayloadItem)item;                        
            Record i = table.newRecord();

            MediaTypePluginManager.createSource(a.getPayload().getMediaType(), itemStore,
                    controller.getMessageHelper()).handleItemChange(i, null, a);
            
            table.insertRecord(i);
            item.setName(i.getKey().toString());
        } catch (Exception ex) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot update metadata table", ex);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }
        
        ArrayList<SyncItem> items = new ArrayList<SyncItem>();
        items.add(0, item);
        processItems(items);
        
        return isUntracked(item);
    }
	
	/**
	 * Unlike handleNewItem, the record is only queued; it is also handed to the remote storage
	 * writer while that is still set.
	 */
	private void addNewItemChange(SyncItem item, Vector<Table.TableChange> cv) {
    	PayloadItem p = (PayloadItem)item;
    	Record record = table.newRecord();
        MediaTypePluginManager.createSource(p.getPayload().getMediaType(), itemStore,
                controller.getMessageHelper()).handleItemChange(record, null, p);
        updateRemoteStorage(record);
        Table.TableChange change = table.new TableChange(0, record);
    	cv.addElement(change);
    }

	/**
	 * A non-numeric name is logged and skipped; a missing row queues nothing, so the item is not
	 * post-processed.
	 */
	private void addDeletedItemChange(SyncItem item, Vector<Table.TableChange> cv) {
		try {
			Record record = MediaMetadataUtils.findItemByKey(Long.parseLong(item.getName()), table);
			if (record != null) {
				MediaMetadataUtils.deleteItemInBatch(record, table, cv);
			}
		} catch (NumberFormatException e) {
			AppLogger.errorWithCause(TAG_LOG, () -> "Invalid format for item key: " + item.getName(), e);
		}
	}
    
    /**
     * A record holding only the key is filled by the plugin, which is also given the current row
     * to compare with; a non-numeric name is logged and nothing is queued.
     */
    private void addUpdatedItemChange(SyncItem item, Vector<Table.TableChange> cv) {
    	final PayloadItem a = (PayloadItem)item;   
    	try {    
	    	final Long id = Long.parseLong(item.getName());
	        final Record record = table.newRecordForKey(id);
	        MediaTypePluginManager.createSource(a.getPayload().getMediaType(), itemStore,
	        		controller.getMessageHelper()).handleItemChange(record, MediaMetadataUtils.findItemByKey(id, table), a);
	        Table.TableChange change = table.new TableChange(1, record);
	    	cv.addElement(change);
    	 } catch (NumberFormatException e) {
             AppLogger.errorWithCause(TAG_LOG, () -> "Invalid format for item key: " + item.getName(), e);
         }
    }

	@Override
	protected int handleUpdatedItem(SyncItem item) throws SyncException {
        // Listeners are notified of the write.
        return applyRemoteItem(item, true);
    }
    
    /**
     * Apply the remote item
     */
    protected int applyRemoteItem(SyncItem item, boolean notify) throws SyncException {
        try {
	        PayloadItem a = (PayloadItem)item;                        
	        final long id = Long.parseLong(item.getName());
	        final Record record = table.newRecordWithId(id);
	        MediaTypePluginManager.createSource(a.getPayload().getMediaType(), itemStore,
	        		controller.getMessageHelper()).handleItemChange(record, MediaMetadataUtils.findItemByKey(id, table), a);
            table.updateRecordWithNotify(record, notify);
        } catch (Exception ex) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot update metadata table", ex);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }

        ArrayList<SyncItem> items = new ArrayList<SyncItem>();
        items.add(0, item);
        processItems(items);
        
        return isUntracked(item);
    }
    
    protected void deleteItemLocal(Long id) {
    	Vector<Long> keys = new Vector<Long>(1);
    	keys.add(id); 
    	// The task is run inline, so it finishes before this method returns.
    	new ItemsDeleteTask(keys, table, controller.getConfiguration()).run();
    }
    
    /**
     * Resets the row to a not-yet-uploaded state: dirty and dirty_content 1, synchronized 0,
     * upload_content_status 3 and an empty guid. Failures are logged only.
     */
    private void markItemDirty(Object key) {
    	try {
    		table.open();
        	Record record = table.newRecordForKey(key);
        	record.setLong(table.getColumnIndex("dirty"), 1L);
        	record.setLong(table.getColumnIndex("dirty_content"), 1L);
        	record.setLong(table.getColumnIndex("synchronized"), 0L);
        	record.setLong(table.getColumnIndex("upload_content_status"), 3L);
        	record.setString(table.getColumnIndex("guid"), "");
        	table.updateRecord(record);
    	} catch (Exception ex) {
    		AppLogger.errorWithCause(TAG_LOG, () -> "Cannot invalidate item", ex);
    	}
    }
   
    /**
     * Writes the new status and, when a guid is given, also the guid with synchronized 1. The
     * dispatcher is called afterwards even if the write failed.
     */
    private void updateUploadStatus(Long itemId, long uploadStatus, String guid) {
    	
    	AppLogger.traceWith(TAG_LOG, () -> "updateItemUploadStatus: " + uploadStatus);
    	
    	try {
    		table.open();
        	Record record = table.newRecordForKey(itemId);
        	record.setLong(table.getColumnIndex("upload_content_status"), uploadStatus);
        	if (guid != null) {
        		record.setString(table.getColumnIndex("guid"), guid);		        		
        		record.setLong(table.getColumnIndex("synchronized"), 1L);
        	}
        	table.updateRecord(record);
    	} catch (Exception ex) {
    		AppLogger.errorWithCause(TAG_LOG, () -> "Cannot update upload status", ex);
    	}
		uploadStatusUpdater.dispatch(itemId, uploadStatus, table, this);
    }
    
    /**
     * Returns every row id as a decimal string, e.g. id 42 gives "42", and counts them into
     * itemCount. Read failures become a SyncException with LOCAL_STORAGE_ERROR.
     */
    @Override
    public Enumeration getLocalKeys() throws SyncException {
    	
    	AppLogger.traceWith(TAG_LOG, () -> "getAllItemsKeys");
    	
        itemCount = 0;
        Cursor2 results = null;
        Vector keys = new Vector();
        try {
        	table.open();
    
            TableFilter tf = new TableFilter();
            tf.setColumns(new String[] {"id"});
        	
        	int idColumnIndex = table.getColumnIndex("id"); 
        	results = table.queryFiltered(tf);
            while (results.hasMoreElements()) {
                Record r = results.nextElement();
                String key = String.valueOf(r.getLong(idColumnIndex));
                keys.addElement(key);
                itemCount++;
            }
            
        } catch (Exception e) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot get all items from table", e);
            throw new SyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot get items from metadata table");
        } finally {
            if (results != null) {
                try {
                    results.close();
                }
                catch (Exception e) {}
            }
        }
        return keys.elements();
    }

    @Override
    public int getRemoteCount() throws SyncException {
        // The count from the last getLocalKeys call, or -1 before any call.
        return itemCount;    
    } 
    
    @Override
    public void sync() throws SyncException {
        // Runs the base sync first because transform and resolveMimeType read the caches while it
        // runs; they are dropped only afterwards.
        super.sync();
        
        // clear the caches before the new sync begins
        if(this.remoteIndex != null) {
        	this.remoteIndex.clear();
        	this.remoteIndex = null;
        }
        if(this.guidToId != null) {
        	this.guidToId.clear();
        	this.guidToId = null;
        }
        
    	// Parent resolution and pending operations run after the main sync, then the uploaded
    	// refresh.
    	resolveParents();
    	
        // make sure pending operations are performed
        performPendingOps();
        
        scheduleUploadedRefresh();
    }
    
    /**
     * Selects the guid of rows whose "uploaded" column matches the NULL condition, groups them 200
     * at a time and makes one server request per group. A cancellation check runs before each
     * group; any error, including cancellation, goes to the logging error handler and ends the
     * stream.
     */
    private void scheduleUploadedRefresh() throws SyncException {
    	
    	AppLogger.debugWith(TAG_LOG, () -> "Performing 'uploaded' field refresh");
    	
    	checkCancelled();
    	try {
	        table.open();
	    	TableFilter tf = new TableFilter();
	        tf.setColumns(new String[] {"guid"});
	        
	        // fetch all items with empty uploaded field
	        tf.addCondition(table.getColumnIndex("uploaded"), false, 8, "NULL");
	        
	        RxCursor.toObservable(table.queryFiltered(tf))
        	    .buffer(200)
        	    .doOnNext(v -> checkCancelled())
        	    .flatMap(v -> fetchUploadedDates(v))
        	    .subscribe(v -> applyUploadedResult(v), RxUtils.logError);
    	} catch (Exception e) {
			AppLogger.errorWithCause(TAG_LOG, () -> "Error while performing 'uploaded' field refresh", e);
    	}
    }
    
    /**
     * Blank guids are left out, so a group of rows without guids still sends a request with an
     * empty guid list. The request runs only when the returned observable is subscribed.
     */
    private ObservableSource<Optional<SapiSyncSettings.Response>> fetchUploadedDates(final List<Record> v) {
    	
    	JsonArray names = new JsonArray();
		names.put("uploaded");
		AppLogger.debugWith(TAG_LOG, () -> "Retrieving uploaded dates from server");
		
		JsonArray guids = new JsonArray();
		for (Record r: v) {
			String guid = MediaMetadataUtils.getGuid(r);
			if(StringUtil.isNotBlank(guid)) {
				guids.put(guid);
			}
		}
		
		return Observable.fromCallable(() -> fetchSapiMetadata(guids, names));
    }
    
    /**
     * Each group uses new settings and a new retriever; a missing response becomes an empty
     * Optional, which applyUploadedResult ignores.
     */
    private Optional<SapiSyncSettings.Response> fetchSapiMetadata(JsonArray guids, JsonArray names) throws SapiException {
    	// retrieve all uploaded fields at once
		SapiSyncSettings settings = newSapiClient();
		SapiSyncTask task = createSyncTask(settings);
		SapiSyncSettings.Response response = task.fetchFields(guids, names).response;
		return Optional.ofNullable(response);
    }
    
    private void applyUploadedResult(Optional<SapiSyncSettings.Response> v) {
		v.ifPresent(response -> applyUploadedDates(response));
    }
    
    /**
     * Each response item must carry an "id" guid and an "uploaded" long; rows found by guid get
     * the value and unknown guids are skipped. All updates are applied in one batch at the end, so
     * an exception anywhere applies none of them.
     */
    private void applyUploadedDates(final SapiSyncSettings.Response response) {
    	try {			
    		AppLogger.debugWith(TAG_LOG, () -> "Applying uploaded dates to client");
	    	Vector<Table.TableChange> cv = new Vector<Table.TableChange>();
	    	for (int i = 0; i < response.items.length(); ++i) {    		
	    		JsonObject item = (JsonObject) response.items.get(i);
	    		String guid = item.getString("id");
	    		long uploaded = item.getLong("uploaded");
	    		Record record = MediaMetadataUtils.findItemByGuid(guid, table);
	    		if (record != null) {
	    			record.setLong(record.getColumnIndex("uploaded"), uploaded);
	    			cv.add(table.new TableChange(1, record));
	    		}
    		}
    		table.open();
    		table.applyBatchVector(cv);
    	} catch (Exception e) {
    		AppLogger.errorWithCause(TAG_LOG, () -> "Cannot apply uploaded dates", e);
    	}
    }
    
	@Override
	public void deleteKeys(final List<String> guids) {
		// Only the reference is kept; the retriever built by the next createSyncTask call receives
		// it.
		this.excludedGuids = guids;
	}
	
	public List<String> getExcludedGuids() {
		return this.excludedGuids;
	}

	@Override
	public Vector<String> getSupportedTypes() {
		// A new vector per call: "omh" first, then the twin detector's types when a detector
		// exists.
		Vector<String> typeCheck = new Vector<String>();
		typeCheck.add("omh");
		if(this.twinDetector != null) {
			typeCheck.addAll(twinDetector.getSupportedTypes());
		}
		return typeCheck;
	}  
	
	private boolean isLocalFileAvailable(final String filePath, final String uriPath) {
		if(uriPath != null) {
			Uri fileUri = Uri.parse(uriPath);
			boolean fileExists = false;
			
			AppLogger.info(TAG_LOG, () -> "Checking if " + uriPath + " exists locally");
			
			InputStream is = null;		    	
			try {
				is = configuration.getContext().getContentResolver().openInputStream(fileUri);    
				fileExists = true;
				
				AppLogger.traceWith(TAG_LOG, () -> "File exists locally path:" + filePath + " Uri:" + uriPath);
				
				return fileExists;
			} catch (FileNotFoundException ex) {
				AppLogger.errorWith(TAG_LOG, () -> "File does not exist locally");
			} finally { 
				try {
		            if (is != null) { 
		                is.close(); 
		            }
		        }
		        catch (IOException ex) {}
			}
		}
		return (filePath != null && (filePath.startsWith("file://") || filePath.startsWith("/"))) 
				? new File(filePath.startsWith("file://") ? filePath.substring("file://".length()) : filePath).exists() : false;
	}
	
	/**
     * Checks if the remote item binary is dirty and, if so, schedules its download
     */
	private boolean checkRemoteDirty(Record item) {

		// Only the value 1 asks for a new download; null or any other value does not.
		Long remoteDirty = item.getLongOrNull(item.getColumnIndex("item_remote_dirty"));
		boolean needsRedownload = (remoteDirty != null && remoteDirty == 1);
		    	
		if (needsRedownload) {
			
			AppLogger.debugWith(TAG_LOG, () -> "Remote item binary is dirty, starting download");
			
			notifyThumbnailCreated(item);
			return true;    		
		}
		return false;
	}
	
	private void scheduleDownload(final Record item) {
		Object key = item.getKey();
		// The key must be a Long; the row's icon-size value goes along as flags.
		transferManager.onQueryResult((Long) key, ItemUpdateCallback.columnNames, getItemFlags(item));
	}
	
	private int getItemFlags(Record item) {
		// The icon size of the row is what this class passes as item flags to downloads and
		// uploads.
		return MediaMetadataUtils.getIconSize(item);
	}
	
	private void updateRemoteStorage(final Record item) {
		if(remoteStorage != null) {
			// Fire-and-forget: the result is ignored and errors are only logged.
			remoteStorage.setLocalInfo(item).subscribe(RxUtils.emptyAction, RxUtils.logError);
		}
	}
	
	/**
	 * Returns the id of the first row with the guid, or null when none matches or the query fails.
	 */
	private String queryIdByGuid(String guid) {
		Cursor2 results = null;
		String result = null;
		try {
            table.open();
            TableFilter tf = table.newChange();
            tf.addCondition(table.getColumnIndex("guid"), true, 0, guid);
            tf.setColumns(new String[] {"id", "guid"});
            results = table.queryFiltered(tf);
            if (results != null && results.hasMoreElements()) {
                Record item = results.nextElement();
                result = String.valueOf(item.getKey());
            }
        } catch (IOException ex) {
        	AppLogger.errorWithCause(TAG_LOG, () -> "Cannot retrieve item luid", ex);
        } finally {
            if (results != null) { 
            	results.close();
            }
        }
		return result;
	}
	
	private String lookupGuid(String guid, Map<String, String> guidToIdMap) {
    	return guidToIdMap.get(guid);
    }
    
	private void resolveParents() {
		
		AppLogger.traceWith(TAG_LOG, () -> "resolveUnknownParents");
		
		// Parent links are resolved with the "id" and "folder" columns, using a new retriever
		// built from fresh settings.
		ParentResolver resolver = new ParentResolver(itemStore);
		ParentResolver.ResolveContext context = new ParentResolver.ResolveContext("id", 
				"folder", 
				createSyncTask(newSapiClient()));
		resolver.resolve(store, context);	    		
	}

	/**
	 * Fetches the item from the server and writes it through createView(SyncItem), returning the
	 * playback info or null on any failure. The stored transcoding status is then replaced only
	 * when one was stored before and the new status differs.
	 */
	@Override
	public PlaybackInfo createView(Record curRec) {
        
        AppLogger.traceWith(TAG_LOG, () -> "refreshItemTemporaryMetadata " + curRec.getKey());
        
        PlaybackInfo info = null;
		String guid = curRec.getString(table.getColumnIndex("guid"));
		String mediaType = curRec.getString(curRec.getColumnIndex("media_type"));
		try {
			info = fetchItemMetadata(curRec, (Long)curRec.getKey(), guid, mediaType);
		} catch (Exception ex) {
			AppLogger.errorWithCause(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, ex);
			info = null;
		}

		// update transcoding state
		TranscodingRelation relation = new TranscodingRelation();
		// A guid with no stored status gets none saved here, even when new info was fetched.
		String previousStatus = relation.getStatus(guid);
		if(info != null && previousStatus != null) {
			String status = info.getStatus();
			if(!previousStatus.equals(status)) {
				relation.saveStatus(guid, status);
			}
		}
	
		return info;
	}

	@Override
	public ArrayList<String> getSupportedExtensions() {
		// Returns the guids of the metadata table as listed by MediaMetadataUtils.
		return MediaMetadataUtils.listAllGuids(table);
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Accepts only a single name part: blank names, names with '/' or the platform separator, NUL,
	 * "." and ".." are rejected, so a rename stays in the file's current directory.
	 */
	private boolean isPlainFileName(String name) {
		return StringUtil.isNotBlank(name)
				&& name.indexOf('/') < 0
				&& name.indexOf(FileConnection.separator()) < 0
				&& name.indexOf('\0') < 0
				&& !".".equals(name)
				&& !"..".equals(name);
	}

	// rename the local file if the original name is changed on server side
    private void applyRemoteUpdate(Record item, SyncItem update) throws NonBlockingSyncException {
    	
    	AppLogger.traceWith(TAG_LOG, () -> "handleUpdatedItem");
    	
    	String itemPath = MediaMetadataUtils.getItemPath(item);
    	if (StringUtil.isNotBlank(itemPath)) {
    		
    		AppLogger.debugWith(TAG_LOG, () -> "The item is stored locally");
			
    		try {    			    	
		    	FileConnection connection = new FileConnection(itemPath);
		    	if (!connection.exists()) {
		    		// No local file means nothing to rename or re-download.
		    		return;
		    	}
		    	String fileName = connection.getName();
			    String oldName = item.getStringValue(table.getColumnIndex("name"));
			    if (!fileName.equals(oldName) && isPlainFileName(oldName)) {
			    	
			    	AppLogger.debugWith(TAG_LOG, () -> "The item has been renamed. Renaming local file");
			    	
			    	int index = itemPath.lastIndexOf(FileConnection.separator());
			    	if (index >= 0) {
				    	String path = itemPath.substring(0, index);
				    	StringBuilder newPath = new StringBuilder();
				    	newPath.append(path).append(FileConnection.separator()).append(oldName);
				    	
				    	Record updated = table.newRecordForKey(item.getKey());
				    	// Written before the rename; if the rename fails, clearItemPaths below
				    	// removes the path that was just stored.
				    	updated.setString(table.getColumnIndex("item_path"), "file://" + newPath);
				    	try {
				    		table.open();
				    		table.updateRecord(updated);
				    	} catch (Exception ex) {
				    		AppLogger.errorWith(TAG_LOG, () -> "Error while updating path for item: " + fileName);
				    	}
					    try {
					    	connection.rename(newPath.toString());
					    } catch (IOException renameFailed) {
					    	update.setStatus(9);
					    	MediaMetadataUtils.clearItemPaths(item, table);
							throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Local storage error");
					    }
					    //Resync the operating system with the new file
					    controller.getMessageHelper().scanFile(itemPath);
					    controller.getMessageHelper().scanFile(newPath.toString());
			    	}
			    }
                // Runs whether or not a rename happened, so a dirty remote binary is re-downloaded
                // after the update.
                checkRemoteDirty(item);
            
	    	} catch (RuntimeException ex) {
	    		AppLogger.errorWithCause(TAG_LOG, () -> "Error while handling item update", ex);
	    		update.setStatus(2);
	    	}
		} 
	}
}

/*
 * Applies incoming sync changes for family media items to the local item store and keeps the
 * related files and previews in step. sendItems turns a list of SyncItems into one batch of
 * insert, update and delete changes and applies it. Only after that does it write back names and
 * statuses and post a FamilyItemAdded event for each new item. The single-item paths (addItem,
 * updateItem, deleteItem) and the refresh paths, which fetch one item by guid through a SyncTask,
 * write to the store directly. Record contents come from the item payload plus a per-media-type
 * plugin. Item names are parsed as numeric record keys throughout.
 */
package app.family;

import app.bus.MessageBus;
import json.JsonObject;
import app.media3.AbstractMediaEntry;
import app.media3.MediaItem2;
import app.media3.MediaSourceProvider;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.TranscodingRelation;
import app.sync.model.SyncAnchor;
import app.sync.model.SyncItem;
import app.sync.model.SyncSourceConfig;
import sync.source.BaseSyncSource;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.engine.MetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.PayloadItem;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table.TableChange;
import org.json.JSONException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.FileConnection;
import com.gallavio.util.Storage;
import com.gallavio.util.ThumbnailUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import media.plugin.MediaTypePluginManager;

public class FamilySyncSource2 extends BaseSyncSource
        implements MediaSourceProvider, MetadataRefresher {
    private final FamilyItemsMetadata store;
    private final com.gallavio.client.storage.Table table;
    private final Configuration configuration;
    private String baseUrl;
    private String userId;
    private final Storage preferences;

    public FamilySyncSource2(SyncSourceConfig config, FamilyItemsMetadata store, String baseUrl, String userId, Controller controller) {
        super(config);
        this.store = store;
        this.table = store.getTable();
        configuration = controller.getConfiguration();
        this.baseUrl = baseUrl;
        this.userId = userId;
        preferences = controller.getMessageHelper();
    }

    /**
     * For key 42 and base "b", the result is "b/thumb_small_42_v13".
     */
    private String buildSmallThumbUrl(String guid) {
        return joinPath(smallThumbKey(guid), baseUrl);
    }

    private void addNewItem(SyncItem item, Vector<TableChange> changes) {
        Record record = store.newRecord();
        // A new record has no previous version, so null is passed to the thumbnail plugin as the
        // previous record.
        copyAllFields(record, null, (PayloadItem) item);
        changes.addElement(table.new TableChange(0, record));
    }

    private void addDeletedItem(String key, Vector<TableChange> changes) {
        try {
            // Kind 2 is queued with the key string alone. If building the change throws
            // NumberFormatException, it is logged and nothing is added to the batch, so sendItems
            // does not mark that item.
            changes.addElement(table.new TableChange(2, key));
        } catch (NumberFormatException e) {
            AppLogger.error("FamilySyncSource", "Invalid format for item key: " + key, e);
        }
    }

    private void updateItem(SyncItem item, Vector<TableChange> changes) throws SyncException {
        try {
            Long key = Long.parseLong(item.getName());
            Record updateRecord = store.newRecordForKey(key);
            // The second newRecordForKey result is handed to the plugin as the previous version of
            // the record being filled.
            copyAllFields(updateRecord, store.newRecordForKey(key), (PayloadItem) item);
            changes.addElement(table.new TableChange(1, updateRecord));
        } catch (NumberFormatException e) {
            AppLogger.error("FamilySyncSource", "Invalid format for item key: " + item.getName(), e);
            // A non-numeric item name becomes a NonBlockingSyncException. sendItems catches it per
            // item, so the rest of the batch continues.
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }
    }

    private void deleteFile(String remoteUrl) {
        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("FamilySyncSource", "deleteFile: " + remoteUrl);
        }
        String filePath = stripFileScheme(remoteUrl);
        if (filePath != null) {
            try {
                FileConnection conn = new FileConnection(filePath);
                conn.delete();
            } catch (IOException e) {
                AppLogger.error("FamilySyncSource", "Cannot remove file " + filePath, e);
            }
        }
    }

    private String stripFileScheme(String url) {
        if (url != null && url.startsWith("file://")) {
            return url.substring(7);
        }
        return url;
    }

    private boolean isInitialSync() {
        SyncAnchor anchor = getAnchor();
        // The first sync is recognised by an anchor of the app.sapi type whose offset is 0. Any
        // other anchor type counts as not initial.
        return (anchor instanceof app.sapi.SyncAnchor) && ((app.sapi.SyncAnchor) anchor).getOffset() == (long) 0;
    }

    private void notifyItemAdded(Record record) {
        // Casts the record key to Long. In sendItems this runs only after the batch was applied
        // and the key was copied into the item name.
        MessageBus.getInstance().post(new FamilyItemAdded((Long) record.getKey(), isInitialSync()));
    }

    private static String nonBlockingErrorMessage() {
        return "Non blocking exception while applying change";
    }

    private static String applyFailureMessage() {
        return "Failed to apply operations";
    }

    private static String metadataAccessMessage() {
        return "Cannot access metadata table";
    }

    private static String refreshItemFailureMessage(String guid) {
        return "Failed to refresh metadata for guid: " + guid;
    }

    private static String refreshItemFailureMessageForFetch(String guid) {
        return "Failed to refresh metadata for guid: " + guid;
    }

    private void copyMediaFields(Record target, PayloadItem source) {
        MediaItem2 item = source.getPayload();
        target.setField(target.getFieldIndex("media_type"), item.getMediaType());
        target.setField(target.getFieldIndex("owner"), item.getUserId());
        target.setField(target.getFieldIndex("posting_date"), item.getPostingDate());
    }

    private void copyAllFields(Record target, Record previous, PayloadItem source) {
        copyMediaFields(target, source);
        applyThumbnails(target, previous, source);
    }

    private void copyRemoteUrls(Record target, PayloadItem source) {
        MediaItem2 item = source.getPayload();
        String[] urls = ThumbnailUtil.getUrls(item.getThumbnails(), item.getSourceId());
        target.setField(target.getFieldIndex("item_remote_url"), item.getUrl());
        target.setField(target.getFieldIndex("thumbnail_remote_url"), urls[0]);
        target.setField(target.getFieldIndex("preview_remote_url"), urls[1]);
    }

    private void applyThumbnails(Record target, Record previous, PayloadItem source) {
        // The plugin is picked by media type and receives the target, the previous record (null
        // for new items) and the source item.
        MediaTypePluginManager.createSource(source.getPayload().getMediaType(), null, preferences)
                .handleItemChange(target, previous, source);
    }

    private Record insertItem(SyncItem item) throws SyncException {
        return saveItemMetadata(item, true);
    }

    /**
     * notifyAdded is passed through to saveItemWithFlag. insertItem passes true, and
     * refreshMetadata passes its caller's flag.
     */
    private Record saveItemMetadata(SyncItem item, boolean notifyAdded) throws SyncException {
        try {
            Long key = Long.parseLong(item.getName());
            Record record = store.newRecordForKey(key);
            copyAllFields(record, store.newRecordForKey(key), (PayloadItem) item);
            store.saveItemWithFlag(record, notifyAdded);
            return record;
        } catch (NumberFormatException e) {
            AppLogger.error("FamilySyncSource", "Invalid format for item key: " + item.getName(), e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }
    }

    /**
     * Writes only the three remote URL fields, then builds playback info from the same item.
     */
    private PlaybackInfo updateMetadataUrls(SyncItem item) throws SyncException {
        try {
            Long key = Long.parseLong(item.getName());
            Record record = store.newRecordForKey(key);
            copyRemoteUrls(record, (PayloadItem) item);
            store.saveItem(record);
            return PlaybackInfo.fromSourceItem((PayloadItem) item);
        } catch (NumberFormatException e) {
            AppLogger.error("FamilySyncSource", "Invalid format for item key: " + item.getName(), e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }
    }

    public String joinPath(String component, String base) {
        StringBuilder path = new StringBuilder();
        path.append(base);
        // Adds a separator only when base lacks one, so bases "b" and "b/" with component "c" both
        // give "b/c". base must not be null.
        if (!base.endsWith("/")) {
            path.append("/");
        }
        path.append(component);
        return path.toString();
    }

    public String previewKey(String key) {
        return buildThumbKey("preview", key);
    }

    public String buildPreviewUrl(String guid) {
        return joinPath(previewKey(guid), baseUrl);
    }

    protected String buildThumbKey(String size, Object guid) {
        StringBuilder str = new StringBuilder();
        str.append("thumb_");
        str.append(size);
        str.append("_");
        str.append(guid);
        // Every key ends in this fixed suffix, e.g. "thumb_preview_42_v13".
        str.append("_v13");
        return str.toString();
    }

    public String smallThumbKey(String key) {
        return buildThumbKey("small", key);
    }

    public ItemPreviewDownloader createItemFetcher(Record record) {
        return new ItemPreviewDownloader(record, table, userId, baseUrl, this);
    }

    protected SapiSyncSettings createSapiClient(Configuration configuration) {
        return new SapiSyncSettings(configuration);
    }

    protected void deleteThumbnailFiles(Record record) {
        int thumbnailIndex = record.getFieldIndex("thumbnail_path");
        if (!record.isNull(thumbnailIndex)) {
            deleteFile(record.getString(thumbnailIndex));
        }
        int previewIndex = record.getFieldIndex("preview_path");
        if (!record.isNull(previewIndex)) {
            deleteFile(record.getString(previewIndex));
        }
    }

    @Override
    public void sendItems(Vector changes) throws SyncException {
        try {
            table.open();
            Vector<TableChange> batch = new Vector<>();
            Vector<SyncItem> batchItems = new Vector<>();
            for (int i = 0; i < changes.size(); i++) {
                // The raw Vector is cast element by element. A ClassCastException here is outside
                // the per-item try and is not caught by this method.
                SyncItem item = (SyncItem) changes.elementAt(i);
                // Remembering the batch size lets the loop pair the item with a change only if it
                // queued one. This keeps batch and batchItems aligned index by index.
                int queued = batch.size();
                try {
                    // 'N' = new item, 'U' = updated item, anything else = deleted item
                    if (item.getKind() == 'N') {
                        addNewItem(item, batch);
                    } else if (item.getKind() == 'U') {
                        updateItem(item, batch);
                    } else {
                        addDeletedItem(item.getName(), batch);
                        // For deletions, the thumbnail and preview files are removed at once,
                        // before the batch is applied. Long.valueOf throws on a non-numeric name,
                        // and the catch below logs that.
                        deleteThumbnailFiles(store.newRecordForKey(Long.valueOf(item.getName())));
                    }
                } catch (Exception e) {
                    // A failure for one item is logged and the loop moves on. The size check below
                    // still decides whether the item is paired with a batch entry.
                    AppLogger.errorWithCause("FamilySyncSource", () -> nonBlockingErrorMessage(), e);
                }
                if (batch.size() > queued) {
                    batchItems.addElement(item);
                }
            }
            boolean applied = false;
            try {
                table.applyBatchVector(batch);
                applied = true;
            } catch (Exception e) {
                AppLogger.errorWithCause("FamilySyncSource", () -> applyFailureMessage(), e);
                // A failed apply is rethrown as non-blocking. applied stays false, so the finally
                // loop marks nothing.
                throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, applyFailureMessage());
            } finally {
                // Batch entries are matched to the incoming items that queued them. Items are
                // marked only when the batch was applied.
                for (int i = 0; applied && i < batch.size(); i++) {
                    TableChange change = batch.elementAt(i);
                    SyncItem item = batchItems.elementAt(i);
                    Record record = change.getRecord();
                    // New items take the record key as their name and trigger a FamilyItemAdded
                    // event. Every applied item, whatever its kind, gets status 0.
                    if (item.getKind() == 'N') {
                        item.setName(record.getKey().toString());
                        notifyItemAdded(record);
                    }
                    item.setStatus(0);
                }
            }
        } catch (IOException e2) {
            // Only opening the table can reach this catch. It is logged and not rethrown, so
            // sendItems returns normally with no items marked.
            AppLogger.errorWithCause("FamilySyncSource", () -> metadataAccessMessage(), e2);
        }
    }

    @Override
    public Vector<String> getSupportedTypes() {
        Vector<String> types = new Vector<>();
        types.add("omh");
        types.add("dropbox");
        return types;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Record prepareItem(Record record) {
        return refreshMetadata(record, true);
    }

    @Override
    public ArrayList<String> getSupportedExtensions() {
        // Returns every guid in the item table as the extension list.
        return MediaMetadataUtils.listAllGuids(store.getTable());
    }

    @Override
    public String getGuid(Record record) {
        // The guid reported for a record is its small thumbnail URL, built from the record key.
        return buildSmallThumbUrl(record.getKey().toString());
    }

    @Override
    public AbstractMediaEntry createItem(String key, String guid, char status, String mediaUrl, JsonObject data, String timestamp) throws JSONException {
        return new PayloadItem(key, guid, status, mediaUrl, data, timestamp);
    }

    @Override
    public Record refreshMetadata(Record record, boolean notifyAdded) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FamilySyncSource", "refreshItemMetadata " + record.getKey());
        }
        // Reads the remote guid from the record's guid column and fetches that one item. A missing
        // result, item or data leaves the record as passed in.
        String guid = record.getStringValue(table.getColumnIndex("guid"));
        try {
            SapiSyncSettings settings = createSapiClient(configuration);
            SyncTask task = createSyncTask(settings);
            SyncTask.FetchResult result = task.fetch(guid);
            if (!(result == null || result.item == null || result.item.data == null)) {
                // Wraps the fetched data as an update item keyed by the local record key, saves
                // it, and replaces record with the saved copy.
                record = saveItemMetadata(createItem(String.valueOf(record.getKey()), getType(), 'U', null, result.item.data, result.item.timestamp), notifyAdded);
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("FamilySyncSource", () -> refreshItemFailureMessage(guid), e);
        }
        return record;
    }

    @Override
    public SyncTask createSyncTask(SapiSyncSettings settings) {
        // refreshMetadata and createView each build a fresh task through this method on every
        // call.
        return new FamilySyncSource(settings, getSupportedTypes(), getFilters());
    }

    @Override
    public String resolveMimeType(String guid) {
        Record record = store.getItemByGuid(guid);
        // Returns the local record key as a string, or null when no record has this guid.
        return record != null ? String.valueOf(record.getKey()) : null;
    }

    @Override
    public PlaybackInfo createView(Record record) {
        if (AppLogger.isLoggable(3)) {
            AppLogger.trace("FamilySyncSource", "refreshItemMetadata " + record.getKey());
        }
        String guid = record.getStringValue(table.getColumnIndex("guid"));
        PlaybackInfo playbackInfo = null;
        try {
            SapiSyncSettings settings = createSapiClient(configuration);
            SyncTask task = createSyncTask(settings);
            SyncTask.FetchResult fetched = task.fetch(guid);
            if (!(fetched == null || fetched.item == null || fetched.item.data == null)) {
                PayloadItem item = (PayloadItem) createItem(String.valueOf(record.getKey()), getType(), 'U', null, fetched.item.data, fetched.item.timestamp);
                updateMetadataUrls(item);
                playbackInfo = PlaybackInfo.fromSourceItem(item);
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("FamilySyncSource", () -> refreshItemFailureMessageForFetch(guid), e);
        }
        TranscodingRelation transcoding = new TranscodingRelation();
        String previousStatus = transcoding.getStatus(guid);
        // The transcoding status is saved only when one was already stored for this guid and the
        // fetched playback status differs. A failed fetch leaves it untouched.
        if (!(playbackInfo == null || previousStatus == null)) {
            String newStatus = playbackInfo.getStatus();
            if (!previousStatus.equals(newStatus)) {
                transcoding.saveStatus(guid, newStatus);
            }
        }
        return playbackInfo;
    }

    @Override
    public String getParentGuid(Record record) {
        return buildPreviewUrl(record.getKey().toString());
    }

    @Override
    public int addItem(SyncItem item) throws SyncException {
        Record record = store.newRecord();
        copyAllFields(record, null, (PayloadItem) item);
        // Unlike sendItems, this writes the record at once and posts the event straight after. The
        // return value is always 0.
        store.addItem(record);
        notifyItemAdded(record);
        return 0;
    }

    @Override
    public int deleteItem(String guid) throws SyncException {
        try {
            // Files are deleted before the row. A non-numeric guid fails at the first
            // Long.valueOf, before any file is touched.
            deleteThumbnailFiles(store.newRecordForKey(Long.valueOf(guid)));
            store.removeItem(Long.valueOf(guid));
            return 0;
        } catch (NumberFormatException e) {
            AppLogger.error("FamilySyncSource", "Invalid format for item key: " + guid, e);
            throw new NonBlockingSyncException(SyncException.ErrorCode.LOCAL_STORAGE_ERROR, "Cannot update metadata table");
        }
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

    @Override
    public int updateItem(SyncItem item) throws SyncException {
        // insertItem either returns a record or throws, so 0 is returned whenever it returns.
        Record record = insertItem(item);
        return record != null ? 0 : 2;
    }
}

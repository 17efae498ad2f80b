/*
 * Keeps the local label table, the label-item membership table and the stored label users in step
 * with the server's label service. sync is the entry point: it refetches any origins marked for
 * reset, then runs either a full paged fetch (stored anchor is zero) or an incremental changes
 * query from the anchor, saves the new anchor, and finally hands labels flagged deleted to the
 * platform sync service. Every fetched label JSON goes through syncLabels and syncLabel, which
 * insert or update by guid, gather membership rows into one batch per page, pull item metadata for
 * shared items and store covers. The incremental flag set by sync gates the new-item and new-user
 * notifications, and highlights queued during inserts are published after each batch.
 */
package com.gallavio.client.source;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NewHighlightsNotifier;
import com.gallavio.client.controller.LabelChangeBatcher;
import com.gallavio.client.controller.LabelActionListener2;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.Table.TableChange;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.label.model.Cover;
import org.json.JSONException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.collection.NamedItem;

import app.network.LabelSapiManager;
import app.network.MediaRemoteApi;

import analytics.AnalyticsManager;

import json.JsonArray;
import json.JsonObject;

import app.dialog.PlatformLocator;

import app.mediametadata.MediaMetadataUtils;

/**
 * One instance carries state between calls: incremental is written by sync and read by the
 * notification helpers, highlightedLabels fills during inserts and is drained by
 * publishHighlights, and notifier is created on first use.
 */
public class LabelsSyncManager {
    private static final String TAG_LOG = "LabelsSyncManager";

    /**
     * Configuration key for the server response time of the last sync; zero, which is also the
     * default when nothing is stored, makes sync do a full fetch.
     */
    private final String anchorKey = "CONF_KEY_LABELS_SYNC_ANCHOR";
    /**
     * Built lazily by getNotifier through createNotifier, then reused for the life of this
     * instance.
     */
    private LabelActionListener2 notifier;
    private final Table labelTable;
    private final Table membershipTable;
    /**
     * Highlight labels inserted while a stored anchor exists; publishHighlights filters this list
     * and clears it at the end of every syncLabels batch.
     */
    private final List<Label> highlightedLabels;
    /**
     * Reset to false at the start of sync and set true only on the incremental path; it keeps its
     * last value after sync returns, so a later syncSingleLabel sees whatever the previous sync
     * left.
     */
    private boolean incremental;

    /**
     * True only while fetchSharedLabels runs; cleared in its finally block even when the fetch
     * throws.
     */
    private boolean syncing;

    /**
     * Both tables come from the Controller singleton at construction time, so the controller must
     * already hold its label storage when this runs.
     */
    @Deprecated
    public LabelsSyncManager() {
        this.labelTable = Controller.getInstance().getLabels().getTable();
        this.membershipTable = Controller.getInstance().getLabels().getItemLabelTable();
        this.incremental = false;
        this.highlightedLabels = new ArrayList<>();
    }

    /**
     * Returns 0 when no anchor has been saved yet.
     */
    public long getSyncAnchor() {
        return Controller.getInstance().getConfiguration().getLongValue(anchorKey, 0);
    }

    public void resetSyncAnchor() {
        saveSyncAnchor(0);
    }

    /**
     * notifyChanged follows putLong so configuration listeners see the new anchor.
     */
    public void saveSyncAnchor(long anchor) {
        Configuration config = Controller.getInstance().getConfiguration();
        config.putLong(anchorKey, anchor);
        config.notifyChanged();
    }

    /**
     * Sends {"data":{"origin":[origin]}} and pages through all results; the response time it
     * returns is discarded, so the stored anchor is untouched.
     */
    public void refreshOrigin(Labels.Origin origin) throws Exception {
        JsonObject request = new JsonObject();
        request.put("data", new JsonObject()
                .put("origin", new JsonArray(new Vector(Collections.singletonList(origin)))));
        fetchSharedLabels(request, true);
    }

    /**
     * The protected factory methods below are the only way the sync code obtains these
     * collaborators, so a subclass can swap any of them by overriding one method.
     */
    protected NewHighlightsNotifier createHighlightPublisher() {
        return new NewHighlightsNotifier();
    }

    protected MediaRemoteApi getItemService() {
        return LabelSapiManager.create();
    }

    protected LabelActionListener2 createNotifier() {
        return LabelChangeBatcher.create();
    }

    /**
     * A new handler is built on every call, so a paged fetch creates one per page.
     */
    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    protected String getCurrentUserId() {
        return Controller.getInstance().getProfileHelper().getUserId();
    }

    /**
     * Walks every label id, reloads each full record and lets processDeletedLabel act on those
     * flagged deleted. A failure on one record is logged and the loop goes on; a failure opening
     * or querying the table ends the pass, and the cursor is closed either way.
     */
    protected void cleanupPendingOperations() {
        Logger.debugWith(TAG_LOG, () -> pendingOperationsText());
        Cursor2 cursor = null;

        try {
            labelTable.open();
            TableFilter filter = new TableFilter();
            filter.setColumns(new String[] { "_id" });
            cursor = labelTable.queryFiltered(filter);
            while (cursor.hasMoreElements()) {
                Record labelRecord = cursor.nextElement();
                // The query selected only _id, so the full record is reloaded to get the deleted
                // column that isDeleted reads.
                labelRecord = MediaMetadataUtils.findItemByKey(labelRecord.getId(), labelTable);
                // Copy kept effectively final for the logging lambda below.
                final var finalRecord = labelRecord;

                try {
                    processDeletedLabel(labelRecord);
                } catch (Exception ex) {
                    Logger.errorWithCause(TAG_LOG, () -> pendingOperationErrorText(finalRecord), ex);
                }
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> pendingOperationsFailedText(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Refetches each origin in the pending reset set. An origin is removed from the set only after
     * its refresh succeeds, so a failed origin stays pending and is retried on the next sync;
     * failures are logged without their cause.
     */
    protected void refreshAllOrigins() {
        for (Labels.Origin origin : getOrigins()) {
            try {
                Logger.debugWith(TAG_LOG, () -> refreshOriginText(origin));
                refreshOrigin(origin);
                Controller.getInstance().getConfiguration().removePendingLabelOrigin(origin);
            } catch (Exception ex) {
                Logger.errorWith(TAG_LOG, () -> refreshOriginErrorText(origin));
            }
        }
    }

    /**
     * The order matters: the cloud check first, then origin refreshes, then the anchor-driven
     * sync, then saving the anchor, and pending deletes last.
     */
    public void sync() {
		Logger.info(TAG_LOG, () -> startSyncText());
        // With cloud disabled this returns before touching the anchor, the pending origins or the
        // pending deletes.
        if (!PlatformLocator.getFeatures().isCloudEnabled()) {
		    Logger.info(TAG_LOG, () -> noConnectionText());
            return;
        }

		this.incremental = false;

        refreshAllOrigins();

		long anchor = getSyncAnchor();

        try {
			// Zero anchor means a full fetch over all origins, and its first page's responsetime
			// becomes the new anchor; if the server sent none, 0 is saved and the next sync is
			// full again.
			if (anchor == 0) {
                anchor = performSlowSync();
            }
			else {
				this.incremental = true;
				// A zero result means no responsetime came back, so the old anchor is kept.
				// Example: anchor 1000 with responsetime 1500 saves 1500, while a missing
				// responsetime saves 1000 again.
				long serverTime = applyIncrementalChanges(anchor);
				if (serverTime != 0) {
					anchor = serverTime;
                }

                try {
                    // Called only on the incremental path; a failure here is logged and does not
                    // affect the anchor.
                    getNotifier().onSelectionCleared();
                }
                catch (Exception ex) {
                    Logger.errorWithCause(TAG_LOG, () -> notificationErrorText(), ex);
                }
            }
		}
        catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> syncFailedText(), ex);
		}
        finally {
            final long completedAnchor = anchor;
			Logger.info(TAG_LOG, () -> syncCompletedText(completedAnchor));
			saveSyncAnchor(anchor);
		}
        // Runs after the anchor is saved, whether or not the sync itself failed.
        cleanupPendingOperations();
    }

    /**
     * Posts label/get with shared_items=true, page after page. Each page's labels go straight to
     * syncLabels, and the offset grows by that page's label count; only the first page's
     * responsetime is kept. The guid-to-id map is loaded once, before the first page, and reused
     * for all pages.
     */
    private long fetchSharedLabels(JsonObject request, boolean queryFromAllPages) throws Exception{
        long responseTime = 0;
        int offset = 0;
        try {
            this.syncing = true;
            Logger.traceWith(TAG_LOG, () -> retrievingRequestText(request));
            final Map<String, Long> localIdsByGuid = loadLocalIdsByGuid();
            while (true) {
                final Vector<String> parameters = new Vector<>();
                parameters.add(String.format("%s=true", "shared_items"));
                // Without paging no offset is sent and the loop below runs exactly once, as the
                // incremental detail fetch needs.
                if (queryFromAllPages) {
                    parameters.add("offset=" + offset);
                }
                final SapiHandler sapiHandler = createSapiHandler();
                final JsonObject response = sapiHandler.query("label", "get", parameters, null, request, "POST");
                if (response != null && response.has("data")) {
                    // Later pages keep the first page's response time, so the anchor reflects when
                    // the fetch began.
                    if (responseTime == 0) {
                        responseTime = response.getLong("responsetime", 0);
                    }
                    final JsonObject data = response.getJsonObject("data");
                    if (data.has("labels")) {
                        JsonArray array = data.getJsonArray("labels");
                        syncLabels(array, localIdsByGuid);
                        // Example: pages of 50, 50 and 20 labels are requested with offsets 0, 50
                        // and 100.
                        offset += array.length();
                    }
                } else {
                    // A null response or one without data goes to checkResponse; if that returns,
                    // hasMorePages gives false for such a response and the loop ends.
                    SapiSyncSettings.checkResponse(response, "get labels failed", true);
                }
                // Paging stops when the server's data.more is false or absent.
                if (!queryFromAllPages || !hasMorePages(response)) {
                    break;
                }
            }
        } finally {
            this.syncing = false;
        }

        return responseTime;
    }

    /**
     * Maps each label's non-blank guid to its local _id; if two rows share a guid, the later row
     * wins. Errors from closing the cursor, including a cursor never opened, are swallowed.
     */
    private Map<String, Long> loadLocalIdsByGuid() throws IOException {
        final Map<String, Long> map = new HashMap<>();
        Cursor2 cursor = null;

        try {
            labelTable.open();
            TableFilter filter = labelTable.newChange();
            filter.setColumns(new String[] { "guid", "_id"});
            cursor = labelTable.queryFiltered(filter);
            while (cursor.hasMoreElements()) {
                final Record r = cursor.nextElement();
                final String guid = r.getString(r.getColumnIndex("guid"));
                if (StringUtil.isNotBlank(guid)) {
                    map.put(guid, r.getLong(r.getColumnIndex("_id")));
                }
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return map;
    }

    /**
     * Requests every origin with paging; the returned first-page response time becomes the anchor
     * in sync.
     */
    private long performSlowSync() throws Exception {
		Logger.info(TAG_LOG, () -> slowSyncText());

        final JsonObject request = new JsonObject();
        request.put("data", new JsonObject()
                .put("origin", new JsonArray(new Vector(Labels.Origin.getAllOrigins()))));
        return fetchSharedLabels(request, true);
	}

	/**
	 * Queries profile/changes from the anchor for type label. Guids under N and U are collected
	 * for a refetch, while guids under D are deleted locally at once. The collected guids are then
	 * fetched in one unpaged label/get. The return value is the changes query's responsetime, not
	 * the refetch's.
	 */
	private long applyIncrementalChanges(long anchor) throws Exception {
		Logger.info(TAG_LOG, () -> incrementalSyncText(anchor));
		
		SapiHandler sapiHandler = createSapiHandler();
        Vector<String> parameters = new Vector<String>();
		parameters.add("from=" + anchor);
		parameters.add("type=label");

        final JsonObject response = sapiHandler.query("profile/changes", "get", parameters, null, null, "GET");

		if (response != null) {
            Logger.traceWith(TAG_LOG, () -> incrementalResponseText(response));
        }

        Vector<String> newLabels = new Vector<String>();

		long responseTime = 0;
		if (response != null && response.has("data")) {
			responseTime = response.getLong("responsetime", 0);
            // User activity is tracked whenever the changes response carries data, even if it
            // lists no label changes.
            AnalyticsManager.monitor.track(Event.USER_ACTIVITY);
			final JsonObject data = response.getJsonObject("data");
			if (data.has("label")) {
				final JsonObject labelsInfo = data.getJsonObject("label");
				if (labelsInfo != null) {
					if (labelsInfo.has("N")) {
						final JsonArray addedGuids = labelsInfo.getJsonArray("N");
						for (int i = 0; i < addedGuids.length(); ++i) {
							newLabels.add(addedGuids.getString(i));
						}		
					}
					if (labelsInfo.has("U")) {
						final JsonArray updatedGuids = labelsInfo.getJsonArray("U");
						for (int i = 0; i < updatedGuids.length(); ++i) {
							newLabels.add(updatedGuids.getString(i));
						}
					}
					// Deletions are applied before the refetch of new and updated labels below.
					if (labelsInfo.has("D")) {
						final JsonArray deletedGuids = labelsInfo.getJsonArray("D");
						for (int i = 0; i < deletedGuids.length(); ++i) {
							deleteLabelByGuid(deletedGuids.getString(i));
						}
					}
				}
			}
		}
        else {			
			SapiSyncSettings.checkResponse(response, "get labels changes failed", true);
		}
			
		// Example: N=["a"] and U=["b"] give the body {"data":{"labelids":["a","b"],"origin":[all
		// origins]}}.
		if (newLabels.isEmpty() == false) {
            final JsonObject request = new JsonObject();
            final JsonArray guids = new JsonArray();
            for (String guid : newLabels) {
                guids.add(guid);
            }
            JsonArray origin = new JsonArray(new Vector(Labels.Origin.getAllOrigins()));
            request.put("data", new JsonObject()
                    .put("labelids", guids)
                    .put("origin", origin));
            fetchSharedLabels(request, false);
		}

		return responseTime;
	}

    /**
     * Syncs each label in order and collects the local ids that are not null. Membership changes
     * from all labels go into one vector, applied in a single batch after the loop; a failure of
     * that batch is silently ignored. Highlights queued by inserts are published at the end of
     * every call, so once per page when paging.
     */
    private List<Long> syncLabels(JsonArray labels, Map<String, Long> localIdsByGuid) throws Exception {
        List<Long> labelIds = new ArrayList<Long>();

        final Vector<TableChange> membershipChanges = new Vector<TableChange>();
        for (int i = 0; i < labels.length(); ++i) {
            final Long labelId = syncLabel(labels.optJsonObject(i), localIdsByGuid, membershipChanges);
            if (labelId != null) {
                labelIds.add(labelId);
            }
        }

        try {
            membershipTable.open();
            membershipTable.applyBatchVector(membershipChanges);
        } catch (Exception ex) {
            // ignore
        }

        publishHighlights();

        return labelIds;
    }

    /**
     * Runs one label through the same path as a fetched page, using a fresh guid map. Returns null
     * when no local id came back, for example when the insert failed.
     */
    public Label syncSingleLabel(final JsonObject labelJson) throws Exception {
        final JsonArray labelArray = new JsonArray();
        labelArray.add(labelJson);

        final List<Long> ids = syncLabels(labelArray, loadLocalIdsByGuid());
        if (ids.isEmpty()) {
            return null;
        }
        return Controller.getInstance().getLabels().getLabelById(ids.get(0));
    }

    /**
     * Returns null when the JSON has no labelid; otherwise it updates when the guid is already
     * known and inserts when it is not. The cover is stored next. If any shared items were
     * classified, it fetches their metadata once with the label guid and the listing source, and
     * applies the results to the listing table in one batch.
     */
    private Long syncLabel(JsonObject labelJson, Map<String, Long> localIdsByGuid, Vector<TableChange> membershipChanges) throws Exception {
        final String labelGuid = labelJson.optString("labelid");
        if (labelGuid == null) {
            return null;
        }
        
        List<String> guidsToFetch = new ArrayList<>();
        List<String> privateItems = new ArrayList<>();
        Long localId;
        if (localIdsByGuid.containsKey(labelGuid)) {
            localId = updateLabel(labelJson, localIdsByGuid.get(labelGuid), membershipChanges, guidsToFetch, privateItems);
        } else {
            localId = insertLabel(labelJson, membershipChanges, guidsToFetch, privateItems);
        }
        // A blank or missing cover string skips the cover; otherwise it is parsed into a Cover and
        // stored under the local id.
        String coverJson = labelJson.optString("cover");
        if (StringUtil.isNotBlank(coverJson)) {
            Cover cover = JsonParserImpl.create().fromJson(coverJson, Cover.class);
            CoverRepository.getInstance().putCover(localId, cover);
        }
        // No shared items to handle means no remote call.
        if (guidsToFetch.isEmpty() && privateItems.isEmpty()) {
            return localId;
        }
        MediaRemoteApi service = getItemService();
        // Merging into a set removes duplicates. Example: guidsToFetch [x, y] and privateItems [y,
        // z] give one request for x, y and z.
        Set<String> guidsToFetchSet = new HashSet<>(guidsToFetch);
        guidsToFetchSet.addAll(privateItems);

        List<Record> items = service.listMedia(new ArrayList<>(guidsToFetchSet), labelJson.getString("labelid"), createLabelQuery(labelJson));
        Vector<TableChange> changes = new Vector<TableChange>();
        Table table = getTable(labelJson);
        for (Record item : items) {
            String guid = item.getStringValue(item.getColumnIndex("guid"));
            // Items not found locally are added to the listing table with change type 0.
            if (privateItems.contains(guid)) {
                changes.add(table.new TableChange(0, item));
            } else {
                final int idIndex = item.getColumnIndex("id");
                Record localItem = MediaMetadataUtils.findItemByGuid(guid, table);
                if (localItem != null) {
                    // The fetched record takes the local record's id value so the type 1 change
                    // targets the existing row. The index comes from the fetched item, so both
                    // records are assumed to share one column layout. Fetched items with no local
                    // match are skipped.
                    item.setValue(idIndex, localItem.getLong(idIndex));
                    changes.add(table.new TableChange(1, item));
                }
            }
        }
        table.applyBatchVector(changes);
        return localId;
    }

    /**
     * Turns the label's types array into strings, maps them to one category with
     * Labels.toCategory, and returns the source that getIconForType gives for that category.
     */
    private BaseSource createLabelQuery(JsonObject labelJson) throws JSONException {
        JsonArray typesJson = labelJson.getJsonArray("types");
        Vector<String> types = new Vector<>();
        for (int i = 0; i < typesJson.length(); i++) {
            types.add(typesJson.optString(i));
        }
        String effectiveTypes = Labels.toCategory(types);
        BaseSource listing = Controller.getInstance().getLabels().getIconForType(Controller.getInstance().getTaskQueue(), effectiveTypes);
        return listing;
    }

    /**
     * Does nothing outside incremental syncs or when the JSON has no users. It compares each JSON
     * user id with the users stored for the label, which updateLabel calls before replacing them,
     * and calls onLabelRemoved with the label for each id not already stored. Any exception is
     * logged.
     */
    private void notifyNewUsers(JsonObject labelJson, Long labelId) {
        try {
            if (!incremental) {
                return;
            }
            Label label = Controller.getInstance().getLabels().getLabelById(labelId);

            List<NamedItem> oldUsers = LabelUsersRepository.getInstance().getUsersByLabelId(labelId);

            JsonArray usersToStore = labelJson.optJsonArray("users");
            if (usersToStore == null || usersToStore.length() == 0) {
                return;
            }

            for (int i = 0; i < usersToStore.length(); i++) {
                JsonObject jsonUser = usersToStore.getJsonObject(i);
                String userid = jsonUser.getString("userid");
                if (!containsUser(userid, oldUsers)) {
                    getNotifier().onLabelRemoved(label, userid);
                }
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> userNotificationErrorText(), ex);
        }
    }

    /**
     * Linear scan comparing the id with each stored user's tag.
     */
    private boolean containsUser(String userid, List<NamedItem> users) {
        for (NamedItem oldUser : users) {
            if (userid.equals(oldUser.getTag())) {
                return true;
            }
        }


        return false;
    }

    /**
     * Does nothing outside incremental syncs. For DEFAULT labels it reports each guid in
     * privateItems through onLabelAdded. For SHARED labels it turns the remote item ids that are
     * not yet linked to the label into longs, asks updateItems for them sorted by name, and
     * reports each returned object whose userid differs from the current user. Any exception is
     * logged.
     */
    private void notifyNewItems(JsonObject labelJson, Long labelId, List<String> privateItems, String labelOrigin) {

        try {
            if (!incremental) {
                return;
            }
            Label label = Controller.getInstance().getLabels().getLabelById(labelId);
            if (Labels.Origin.DEFAULT.toString().equals(labelOrigin)) {
                for (String itemGuid : privateItems) {
                    getNotifier().onLabelAdded(label, itemGuid);
                }

            } else if (Labels.Origin.SHARED.toString().equals(labelOrigin)) {
                final List<String> itemGuids = Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(labelId);
                List<String> remoteGuids = toStringList(labelJson.optJsonArray("items"));
                List<Long> remoteIds = new ArrayList<>();
                for (String id : remoteGuids) {
                    if (!itemGuids.contains(id)) {
                        remoteIds.add(Long.valueOf(id));
                    }
                }
                MediaRemoteApi service = getItemService();
                JsonArray sorter = new JsonArray();
                // The sorter array sent with updateItems holds the single field name.
                sorter.add("name");
                JsonArray userResponse = service.updateItems(remoteIds, sorter, labelJson.getString("labelid"));
                if (userResponse != null) {
                    final String currentUserId = getCurrentUserId();
                    for (int i = 0; i < userResponse.length(); i++) {
                        final JsonObject object = userResponse.optJsonObject(i);
                        if (object != null) {
                            String userId = object.getStringOrDefault("userid", "");
                            if (!userId.equals(currentUserId)) {
                                getNotifier().onLabelAdded(label, object.optString("id"));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> itemNotificationErrorText(), ex);
        }
    }

    /**
     * Creates the listener on first use and returns the same one afterwards.
     */
    private LabelActionListener2 getNotifier() {
        if (this.notifier == null) {
            this.notifier = createNotifier();
        }

        return this.notifier;
    }

    /**
     * Builds a new source from the label's types on each call; this is the table that shared items
     * of the label are looked up in.
     */
    private Table getTable(JsonObject labelJson) throws Exception {
        return createLabelQuery(labelJson).getTable();
    }

    /**
     * Reads the item guids linked to the label, then runs each through removeOrphanItem on the
     * label's listing table. Returns early when there is no icon source.
     */
    private void clearMemberships(Label label) {
        final List<String> itemGuids = Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(label.getId());

        final BaseSource labelIcons = Controller.getInstance().getLabels().getLabelIcon(Controller.getInstance().getTaskQueue(), label);
        if (labelIcons == null) {
            return;
        }

        final Table listingTable = labelIcons.getTable();
        for (String guid : itemGuids) {
            removeOrphanItem(listingTable, guid);
        }
    }

    /**
     * An unknown guid does nothing. The Label is loaded before its row is deleted. For DEFAULT
     * labels clearMemberships runs before the membership rows are removed, then the users go. Any
     * exception is logged.
     */
    private void deleteLabelByGuid(String guid) {
        try {
            labelTable.open();
            Long localId = findLocalIdByGuid(guid);
            if (localId != null) {
                Label label = Controller.getInstance().getLabels().getLabelById(localId);
                labelTable.delete(localId);
                if (label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
                    clearMemberships(label);
                }
                deleteMembership(localId);
                deleteUsers(localId);
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> addNewLabelFailedText(), ex);
        }
    }

    /**
     * Fills a new record from the JSON, inserts it and reads the id from the inserted record. It
     * then queues membership rows, stores users, and classifies shared items for DEFAULT labels.
     * On failure it logs and returns null, though steps already done are not undone.
     */
    private Long insertLabel(JsonObject labelJson, Vector<TableChange> changes, List<String> guidsToFetch, List<String> privateItems) {
        try {
            labelTable.open();
            Record newLabel = LabelUtils.fillFromSapi(labelTable.newRecord(), labelJson);
            labelTable.insertRecord(newLabel);
            Long labelId = (Long) newLabel.getId();
            syncLabelIds(labelJson, labelId, changes);
            storeUsers(labelJson, labelId);
            String origin = newLabel.getString(newLabel.getColumnIndex("origin"));
            if (Labels.Origin.DEFAULT.toString().equals(origin)) {
                classifySharedItems(labelJson, guidsToFetch, privateItems);
            }
            var label = Labels.toLabel(newLabel);
            if (label.isHighlight()) {
                // The stored anchor is still the pre-sync value here, since sync saves it only at
                // the end, so highlights inserted during a first full sync are never queued.
                if (getSyncAnchor() > 0) {
                    queueHighlight(label);
                }
            }
            return labelId;
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> addLabelFailedText(), ex);
        }

        return null;
    }

    /**
     * Loads the record for the local id, overwrites it from the JSON and updates it. Existing
     * membership rows are queued, then new ones, and users are replaced after the user
     * notifications are checked. It returns the local id even when a step fails and only a log
     * entry is left.
     */
    private Long updateLabel(JsonObject labelJson, Long localId, Vector<TableChange> changes, List<String> guidsToFetch, List<String> privateItems) {
        try {
            Logger.debugWith(TAG_LOG, () -> updatingLabelText(localId));
            labelTable.open();
            Record labelRecord = labelTable.newRecordForKey(localId);
            labelTable.updateRecord(LabelUtils.fillFromSapi(labelRecord, labelJson));
            // The origin comes from the record after the fill, so it reflects the server's value.
            String origin = labelRecord.getString(labelRecord.getColumnIndex("origin"));
            if (Labels.Origin.DEFAULT.toString().equals(origin)) {
                collectRemovedItems(labelJson, localId, guidsToFetch, privateItems);
            }
            // Must follow collectRemovedItems, which fills privateItems for DEFAULT labels.
            notifyNewItems(labelJson, localId, privateItems, origin);
            collectMembershipDeletes(localId, changes);
            syncLabelIds(labelJson, localId, changes);
            // Runs before deleteUsers so the previous users are still stored for comparison.
            notifyNewUsers(labelJson, localId);
            deleteUsers(localId);
            storeUsers(labelJson, localId);
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> addLabelFailedNote(), ex);
        }
        return localId;
    }

    /**
     * Local item guids of the label that appear in neither items nor shareditems go through
     * removeOrphanItem, then every shared guid is classified. Example: local [a, b, c], items [a]
     * and shareditems [b] leave only c up for removal, and b is classified.
     */
    private void collectRemovedItems(JsonObject labelJson, Long labelId, List<String> guidsToFetch, List<String> privateItems) throws Exception {
        JsonArray defaultItemsJson = labelJson.optJsonArray("items");
        JsonArray sharedItemsJson = labelJson.optJsonArray("shareditems");
        final List<String> localItemGuids = Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(labelId);
        List<String> remoteItemGuids = toStringList(defaultItemsJson);
        List<String> sharedItemGuids = toStringList(sharedItemsJson);
        Table itemsTable = getTable(labelJson);
        for (String itemGuid : localItemGuids) {
            if (!sharedItemGuids.contains(itemGuid) && !remoteItemGuids.contains(itemGuid)) {
                removeOrphanItem(itemsTable, itemGuid);
            }
        }

        for (String itemGuid : sharedItemGuids) {
            classifyItem(labelJson, itemGuid, guidsToFetch, privateItems);
        }
    }

    /**
     * Insert path: only classifies shared guids, skipping nulls, and does nothing when shareditems
     * is absent.
     */
    private void classifySharedItems(JsonObject labelJson, List<String> guidsToFetch, List<String> privateItems) throws Exception {
        JsonArray sharedItemsJson = labelJson.optJsonArray("shareditems");
        if (sharedItemsJson == null) {
            return;
        }
        for (int i = 0; i < sharedItemsJson.length(); i++) {
            String itemGuid = sharedItemsJson.optString(i);
            if (itemGuid != null) {
                classifyItem(labelJson, itemGuid, guidsToFetch, privateItems);
            }
        }
    }

    /**
     * Puts the guid in exactly one list: guidsToFetch if the listing table already has the item,
     * privateItems if it does not.
     */
    private void classifyItem(JsonObject labelJson, String itemGuid, List<String> guidsToFetch, List<String> privateItems) throws Exception {
        Table listingTable = getTable(labelJson);
        Record localItem = MediaMetadataUtils.findItemByGuid(itemGuid, listingTable);
        if (localItem != null) {
            guidsToFetch.add(itemGuid);
        }
        if (localItem == null) {
            privateItems.add(itemGuid);
        }
    }

    /**
     * Deletes the item only when it exists, is not owned by the current user and exactly one label
     * id still refers to it. Example: an item referenced by labels 4 and 9 gets size 2 and is
     * kept.
     */
    private void removeOrphanItem(Table labelItemsTable, String guid) {
        Record itemRecord = MediaMetadataUtils.findItemByGuid(guid, labelItemsTable);
        if (itemRecord != null && !MediaMetadataUtils.isOwnedByCurrentUser(itemRecord)) {
            List<Long> remainingLabelIds = Controller.getInstance().getLabels().getStorage().getLabelIdsForItem(guid);
            if (remainingLabelIds.size() == 1) {
                MediaMetadataUtils.deleteItem(itemRecord.getId(), labelItemsTable);
            }
        }
    }

    /**
     * Adds the membership rows whose label_id matches the label to the vector that syncLabels
     * applies as one batch. Failures are logged.
     */
    private void collectMembershipDeletes(Long labelId, Vector<TableChange> changes) {
        try {
            membershipTable.open();
            TableFilter filter = new TableFilter();
            filter.addCondition(membershipTable.getColumnIndex("label_id"), false, 0, labelId);
            changes.addAll(membershipTable.queryAsVector(filter));
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> deleteMembershipFailedNote(), ex);
        }
    }

    /**
     * Unlike collectMembershipDeletes, this deletes right away instead of batching.
     */
    private void deleteMembership(Long localId) {
        try {
            membershipTable.open();
            TableFilter filter = new TableFilter();
            filter.addCondition(membershipTable.getColumnIndex("label_id"), false, 0, localId);
            membershipTable.deleteWhere(filter);
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> deleteMembershipFailedText(), ex);
        }
    }

    private void deleteUsers(Long localId) {
        try {
            LabelUsersRepository.getInstance().deleteByLabelId(localId);
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> deleteUsersFailedText(), ex);
        }
    }

    /**
     * Both the items and shareditems arrays become membership rows for the label.
     */
    private void syncLabelIds(JsonObject labelJson, Long localId, Vector<TableChange> changes) throws JSONException {
        addItemsToMembership(labelJson.optJsonArray("items"), localId, changes);
        addItemsToMembership(labelJson.optJsonArray("shareditems"), localId, changes);
    }

    /**
     * labelid is read outside the try, so a missing one propagates as JSONException. Users without
     * userid are logged and skipped; first and last names default to "" and owner defaults to
     * false. No users means nothing is inserted.
     */
    private void storeUsers(JsonObject labelJson, Long localId) throws JSONException {
        String labelGuid = labelJson.getString("labelid");
        try {
            JsonArray usersToStore = labelJson.optJsonArray("users");
            if (usersToStore == null || usersToStore.length() == 0) {
                return;
            }
            List<NamedItem> toStore = new ArrayList<NamedItem>();
            for (int i = 0; i < usersToStore.length(); i++) {
                JsonObject jsonUser = usersToStore.getJsonObject(i);

                String userid = jsonUser.optString("userid");
                if (userid == null) {
                    Logger.info(TAG_LOG, () -> userIdNullText());
                } else {
                    NamedItem user = new NamedItem(userid, localId);
                    user.setName(jsonUser.getStringOrDefault("firstname", ""));
                    user.setSubtitle(jsonUser.getStringOrDefault("lastname", ""));
                    user.withSelected(jsonUser.optBoolean("owner", false));
                    toStore.add(user);
                }
            }

            LabelUsersRepository.getInstance().insertUsers(toStore);
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> parseErrorText(labelGuid), ex);
        }
    }

    /**
     * Null array adds nothing. Each element must be numeric for the cast; null elements are
     * skipped. Example: items [12, 40] for label 7 queue two rows with item_guid "12" and "40" and
     * label_id 7.
     */
    private void addItemsToMembership(JsonArray itemIds, Long labelId, Vector<TableChange> changes) throws JSONException {
        if (itemIds == null) {
            return;
        }

        for (int i = 0; i < itemIds.length(); i++) {
            final Number nextItemId = (Number) itemIds.get(i);
            if (nextItemId != null) {
                final Record membershipRecord = setItemMembership(membershipTable.newRecord(), labelId, nextItemId.longValue());
                changes.add(membershipTable.new TableChange(0, membershipRecord));
            }
        }
    }

    /**
     * The numeric item id is stored as its decimal string in item_guid.
     */
    private Record setItemMembership(Record membershipRecord, Long labelId, long itemId) {
        membershipRecord.setValue(membershipRecord.getColumnIndex("item_guid"), String.valueOf(itemId));
        membershipRecord.setValue(membershipRecord.getColumnIndex("label_id"), labelId);
        return membershipRecord;
    }

    /**
     * Returns the _id of the first row matching the guid, or null when none matches; the cursor is
     * closed in every case.
     */
    private Long findLocalIdByGuid(String labelGuid) throws IOException {
        labelTable.open();
        TableFilter labelFilter = labelTable.newChange();
        labelFilter.addCondition(labelTable.getColumnIndex("guid"), false, 0, labelGuid);
        labelFilter.setColumns(new String[] { "guid", "_id" });
        Cursor2 cursor = labelTable.queryFiltered(labelFilter);
        try {
            if (cursor.hasMoreElements()) {
                Record record = cursor.nextElement();
                return record.getLong(record.getColumnIndex("_id"));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * False for a null response, for missing data, or for a missing more flag.
     */
    private boolean hasMorePages(JsonObject response) {
        if (response != null) {
            final JsonObject data = response.optJsonObject("data");
            if (data != null) {
                return data.optBoolean("more", false);
            }
        }
        return false;
    }

    /**
     * True when the query finds any row whose dirty column matches 1; any query error gives false,
     * and close errors are swallowed.
     */
    public boolean hasDirtyLabels() {
        Cursor2 cursor = null;
        try {
            labelTable.open();
            final TableFilter filter = labelTable.newChange();
            filter.addCondition(labelTable.getColumnIndex("dirty"), true, 0, 1);
            filter.setColumns(new String[] { "_id" });
            cursor = labelTable.queryFiltered(filter);
            return cursor.hasMoreElements();
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * A sync is due when there is no anchor yet, when labels are dirty, or when origins wait for a
     * reset.
     */
    public boolean shouldSync() {
        return getSyncAnchor() == 0 || hasDirtyLabels() || !getOrigins().isEmpty();
    }

    private void queueHighlight(Label label) {
        highlightedLabels.add(label);
    }

    /**
     * Keeps only queued labels with items, clears the queue when iteration completes, and
     * publishes the collected list only if it is not empty. Errors go to RxUtils.logError. No
     * scheduler is set, so this runs on the calling thread before syncLabels returns.
     */
    private void publishHighlights() {
        Observable.fromIterable(highlightedLabels)
                .filter((label) -> hasItems(label))
                .doOnComplete(() -> highlightedLabels.clear())
                .toList()
                .filter((list) -> notEmpty(list))
                .subscribe((newLabels) -> publishNewLabels(newLabels), RxUtils.logError);
    }

    /**
     * Stores each label as a highlight, then publishes the whole list through a new publisher.
     */
    private void publishNewLabels(List<Label> newLabels) {
        for (Label i : newLabels) {
            NewHighlightsRepository.getInstance().addHighlight(i);
        }
        createHighlightPublisher().publishHighlights(newLabels);
    }

    /**
     * Predicate used by publishHighlights; the throws clause fits the RxJava functional signature.
     */
    private static boolean notEmpty(List list) throws Throwable {
        return !list.isEmpty();
    }

    /**
     * Labels with zero items are dropped before publishing.
     */
    private static boolean hasItems(Label label) throws Throwable {
        return label.getItemsCount() > 0;
    }

    /**
     * A null array gives an empty list, so the contains checks in callers need no null guard.
     */
    private List<String> toStringList(JsonArray array) throws JSONException {
        if (array == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * Any nonzero value in the deleted column counts as deleted.
     */
    private boolean isDeleted(Record labelRecord) {
        return labelRecord.getLong(labelRecord.getColumnIndex("deleted")) != 0L;
    }

    /**
     * For a label flagged deleted, loads the Label by id and passes it to the platform sync
     * service; other labels are left alone.
     */
    private void processDeletedLabel(Record labelRecord) {
        Long labelId = labelRecord.getLong(labelTable.getColumnIndex("_id"));
        if (isDeleted(labelRecord)) {
            Logger.debugWith(TAG_LOG, () -> pendingDeleteText(labelId));
            Label javaLabel = Controller.getInstance().getLabels().getLabelById(labelId);
            PlatformLocator.getSyncService().deleteLabel(javaLabel);
        }
    }

    /**
     * Origins waiting for a full refetch; refreshAllOrigins removes each one after refreshing it.
     */
    private HashSet<Labels.Origin> getOrigins() {
        return Controller.getInstance().getConfiguration().getPendingLabelsOriginReset();
    }

    /**
     * Message builders for the log calls in the logging lambdas above.
     */
    private static String notificationErrorText() {
        return "Error showing the label notifications";
    }

    private static String noConnectionText() {
        return "No connection, cancelling sync";
    }

    private static String startSyncText() {
        return "Starting labels sync";
    }

    private static String syncCompletedText(long anchor) {
        return "Labels sync completed, updating sync anchor: " + anchor;
    }

    private static String syncFailedText() {
        return "Something went wrong during labels sync";
    }

    private static String slowSyncText() {
        return "Performing slow labels sync";
    }

    private static String incrementalSyncText(long anchor) {
        return "Performing incremental labels sync with anchor: " + anchor;
    }

    private static String retrievingRequestText(JsonObject request) {
        return "Retrieving labels information with request: " + request.toString();
    }

    private static String incrementalResponseText(JsonObject response) {
        return "Incremental changes response: " + response;
    }

    private static String pendingOperationsText() {
        return "Perform pending operations on labels";
    }

    private static String pendingOperationsFailedText() {
        return "Error while performing pending operations";
    }

    private static String pendingOperationErrorText(Record labelRecord) {
        return "Error while performing pending operation for label: " + labelRecord.getId();
    }

    private static String pendingDeleteText(Long id) {
        return "Pending delete found for label with id: " + id;
    }

    private static String refreshOriginText(Labels.Origin origin) {
        return "refreshing all labels with origin " + origin;
    }

    private static String refreshOriginErrorText(Labels.Origin origin) {
        return "unable to rerfesh labels with origin " + origin;
    }

    private static String userIdNullText() {
        return "UserId in server response is null: cannot create the user";
    }

    private static String parseErrorText(String labelGuid) {
        return "Error parsing or storing users of label with guid "+labelGuid;
    }

    private static String itemNotificationErrorText() {
        return "Error handling the notifications for new items during the label sync";
    }

    private static String userNotificationErrorText() {
        return "Error handling the notifications for new users during the label sync";
    }

    private static String deleteMembershipFailedText() {
        return "Delete from labels membership failed";
    }

    private static String deleteMembershipFailedNote() {
        return "Delete from labels membership failed";
    }

    private static String deleteUsersFailedText() {
        return "Delete from labels users failed";
    }

    private static String addNewLabelFailedText() {
        return "Failed add new label";
    }

    private static String addLabelFailedText() {
        return "Failed add new label";
    }

    private static String updatingLabelText(Long id) {
        return "updating label "+id;
    }

    private static String addLabelFailedNote() {
        return "Failed add new label";
    }
}

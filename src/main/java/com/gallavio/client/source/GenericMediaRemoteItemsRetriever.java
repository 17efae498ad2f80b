/*
 * Fetches media items from the sync service for a user's albums, folders and label filter in three
 * ways: single pages by label, cursor-driven batches of ids, and change lists since a timestamp.
 * retrieveNextBatch lists the ids once, hands out up to pageSize of them per call and keeps the
 * rest inside a PagedItems cursor that the caller passes back. retrieveItemsSince merges one or
 * more listBatch results into a Batch through updateTable and combineResult. Subclasses supply
 * getItemIds. Its ids go with the fetches made by retrieveItemsForLabel, retrieveSharedItems,
 * retrieveNextPage and retrieveNextBatch. setLabelFilter, setExtraParams and setShared change
 * later requests.
 */
package com.gallavio.client.source;

import androidx.annotation.NonNull;

import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import json.JsonArray;

/**
 * Retrieves remote media items from the SAPI service, in batches of item ids.
 */
public abstract class GenericMediaRemoteItemsRetriever extends SapiSyncTask {

    private SapiSyncSettings service;
    private String userId;
    private String sourceId;
    private Vector<String> albums;
    private List<String> labelFilter;
    /**
     * Sent with every listBatch call; it stays false until setShared changes it.
     */
    private boolean shared;
    /**
     * Extra query parameters used by sapiItems; retrieveItems builds its own local map instead of
     * reading this one.
     */
    private Map<String, String> extraParams;
    private List<String> excludedLabels;
    private Vector<String> folders;
    /**
     * Upper bound on how many non-skipped ids retrieveNextBatch puts into one request.
     */
    private int pageSize = 100;

    /**
     * Constructor with multiple albums and folders
     */
    public GenericMediaRemoteItemsRetriever(
            SapiSyncSettings service,
            String userId,
            String sourceId,
            Vector<String> albums,
            Vector<String> folders,
            Vector<String> labelFilter,
            List<String> excludedLabels) {
        super(service, "media", "media");
        this.service = service;
        this.userId = userId;
        this.sourceId = sourceId;
        this.albums = albums;
        this.folders = folders;
        this.labelFilter = labelFilter;
        this.shared = false;
        this.excludedLabels = excludedLabels;
    }

    /**
     * Constructor with a single album and a single folder
     */
    public GenericMediaRemoteItemsRetriever(
            SapiSyncSettings service,
            String userId,
            String album,
            String folder,
            Vector<String> labelFilter,
            List<String> excludedLabels) {
        super(service, "media", "media");
        this.service = service;
        this.userId = userId;
        // Wraps the single album and folder in vectors so the rest of the class treats both
        // constructors alike; a null album or folder leaves its vector empty.
        this.albums = new Vector<>();
        if (album != null) {
            this.albums.add(album);
        }
        this.folders = new Vector<>();
        if (folder != null) {
            this.folders.add(folder);
        }
        this.labelFilter = labelFilter;
        this.shared = false;
        this.excludedLabels = excludedLabels;
    }

    /**
     * Ids sent with each request. buildItemIds iterates this list without a null check, so it must
     * not be null, though it may be empty.
     */
    @NonNull
    public abstract List<String> getItemIds();

    private SapiSyncSettings.ItemsResponse sapiItems(JsonArray itemIds, JsonArray albumIds) throws SapiException {
        // A null or empty id array yields null instead of a service call, and retrieveNextItems
        // and retrieveNextBatch pass that on as missing items.
        if (itemIds == null || itemIds.length() == 0) {
            return null;
        }
        // The label filter is sent as one comma-joined string, together with the extraParams set
        // through setExtraParams.
        String commaSeparatedLabels = StringUtil.joinWithComma(labelFilter);
        return service.fetchItems(itemIds, albumIds, commaSeparatedLabels, extraParams);
    }

    private SapiSyncSettings.IdsPage sapiItemIds() throws SapiException {
        // Lists every item id for the user and source with the "yearly" value, the albums and the
        // label filter; retrieveNextBatch calls this to start or restart paging.
        return service.listIds(userId, "yearly", sourceId, albums, labelFilter);
    }

    /**
     * this function combine result into remote items of accumulator
     */
    private void combineResult(SapiSyncSettings.ItemBatch result, SapiSyncSettings.ItemBatch accumulator) {
        // Appends the result's ids, album ids and folder ids after the accumulator's own, keeping
        // their order; the accumulator's other fields, such as its token, are left unchanged.
        accumulator.ids = joinItems(accumulator.ids, result.ids);
        accumulator.albumIds = joinItems(accumulator.albumIds, result.albumIds);
        accumulator.folderIds = joinItems(accumulator.folderIds, result.folderIds);
    }


    /**
     * The first non-null batch becomes the table's items and supplies its token. Later batches are
     * only appended, so the token always comes from the first batch. A null batch leaves the table
     * unchanged.
     */
    private void updateTable(Batch table, SapiSyncSettings.ItemBatch remoteItems) {
        if (remoteItems != null) {
            if (table.items == null) {
                table.items = remoteItems;
                table.token = remoteItems.nextToken;
            } else {
                combineResult(remoteItems, table.items);
            }
        }
    }


    @Override
    public ItemsPage retrieveItems(String labelId, JsonArray itemIds, String sharedLabelId) throws SapiException {
        ItemsPage page = new ItemsPage();

        // The label id must be numeric
        try {
            // Parsed only to validate the id: "42" passes, while "abc" or null raises
            // NumberFormatException.
            Long.parseLong(labelId);
        } catch (NumberFormatException e) {
            AppLogger.debugWith("GenericMediaRemoteItemsRetriever", () -> e.getMessage());
            // The parse failure is rethrown as a SapiException, with the original kept as a
            // suppressed exception, so callers only have to handle SapiException.
            SapiException.Unknown unknown = new SapiException.Unknown();
            unknown.addSuppressed(e);
            throw unknown;
        }
        Map<String, String> extraParams = null;
        String labelFilerParam = null;

        // A shared-label request sends shared_labelid as an extra parameter and no label filter;
        // otherwise the label filter is sent and no extra parameters.
        if (sharedLabelId != null) {
            extraParams = new HashMap<>();
            extraParams.put("shared_labelid", sharedLabelId);
        } else {
            labelFilerParam = StringUtil.joinWithComma(this.labelFilter);
        }

        SapiSyncSettings.ItemsResponse items = service.fetchPage(labelId, itemIds, labelFilerParam, extraParams);
        page.items = items;
        page.token = items.token;

        return page;
    }

    @Override
    public ItemsPage retrieveItemsForLabel(String label) throws SapiException {
        // Uses the subclass's item ids and no shared label, so the label filter applies.
        return retrieveItems(label, buildItemIds(), null);
    }

    @Override
    public void setExtraParams(Map<String, String> params) {
        this.extraParams = params;
    }

    @Override
    public PageResult retrieveNextPage(JsonArray itemIds) throws SapiException {

        // The subclass's item ids take the album-id position of retrieveNextItems.
        return retrieveNextItems(itemIds, buildItemIds());
    }

    @Override
    public PageResult retrieveNextItems(JsonArray itemIds, JsonArray albumIds) throws SapiException {
        SapiSyncSettings.ItemsResponse items = sapiItems(itemIds, albumIds);
        PageResult pageResult = new PageResult();
        // This path never returns a cursor; paging through a cursor happens only in
        // retrieveNextBatch.
        pageResult.cursor = null;
        if (items != null) {
            pageResult.items = items;
            pageResult.token = items.token;
        }
        return pageResult;
    }

    @Override
    public ItemsPage retrieveSharedItems(String labelId, String sharedLabelId) throws SapiException {
        return retrieveItems(labelId, buildItemIds(), sharedLabelId);
    }

    /**
     * Copies getItemIds into a new JsonArray on each call, so every request sees the subclass's
     * current list.
     */
    private JsonArray buildItemIds() {
        List<String> itemIds = getItemIds();
        JsonArray array = new JsonArray();
        for (String id : itemIds) {
            array.add(id);
        }
        return array;
    }

    /**
     * Builds a new array holding items1 and then items2, either of which may be null; for example,
     * [a,b] and [c] give [a,b,c]. If reading an element fails, the error is logged and the items
     * copied so far are returned.
     */
    private JsonArray joinItems(JsonArray items1, JsonArray items2) {
        JsonArray newItems = new JsonArray();
        try {
            if (items1 != null) {
                for (int i = 0; i < items1.length(); i++) {
                    newItems.add(items1.get(i));
                }
            }
            if (items2 != null) {
                for (int i = 0; i < items2.length(); i++) {
                    newItems.add(items2.get(i));
                }
            }
        } catch (JSONException e) {
            AppLogger.errorWithCause("GenericMediaRemoteItemsRetriever", () -> joinErrorMessage(), e);
        }
        return newItems;
    }

    @Override
    public PageResult retrieveNextBatch(Cursor cursor, ArrayList<String> skipItemIds) throws SapiException {
        SapiSyncSettings.IdsPage items;
        // The cursor must be null or one this class returned; any other Cursor type fails the
        // cast.
        PagedItems pagedItems = (PagedItems) cursor;

        if ((pagedItems == null) || pagedItems.items.ids.isEmpty()) {
            // No pending ids to continue from: fetch the batch ids again
            items = sapiItemIds();
        } else {
            // The cursor's IdsPage is reused and consumed in place, so passing the same cursor
            // again continues from where it stopped and does not repeat the batch.
            items = pagedItems.items;
        }

        JsonArray itemIds = new JsonArray();

        // Fill up the current batch
        while ((itemIds.length() < pageSize) && !items.ids.isEmpty()) {
            // Ids are taken from the front and removed whether or not they are skipped, and
            // skipped ids do not count toward pageSize. For example, with pageSize 100 and 5 skip
            // matches among the first 105 ids, 105 ids are removed and 100 are sent.
            String id = items.ids.remove(0);
            if (skipItemIds != null && skipItemIds.contains(id)) {
                AppLogger.traceWith("GenericMediaRemoteItemsRetriever", () -> skipMessage(id));
            } else {
                itemIds.add(id);
            }
        }

        // The batch ids are sent as item ids and the subclass's ids as album ids. When every
        // remaining id was skipped, the batch is empty and items come back null.
        SapiSyncSettings.ItemsResponse sapiItemsResponse = sapiItems(itemIds, buildItemIds());
        PageResult pageResult = new PageResult();
        pageResult.items = sapiItemsResponse;
        // The token comes from the id listing, not from the item response.
        pageResult.token = items.token;

        // Avoid saving a cursor if we reached the end of the items list
        if (!items.ids.isEmpty()) {
            // The remaining ids go into a new cursor that wraps the same IdsPage; when none
            // remain, no cursor is set, which marks the end.
            pageResult.cursor = new PagedItems(items);
        }
        return pageResult;
    }

    @Override
    public void setLabelFilter(List<String> labelFilter) {
        this.labelFilter = labelFilter;
    }

    @Override
    public Batch retrieveItemsSince(long timestamp) throws SapiException {
        Batch remoteTable = new Batch();

        // With a positive timestamp and excluded labels, the filter is split. Excluded labels
        // other than "omh" are each listed in full with timestamp 0, and the rest are listed
        // together since the timestamp. For example, filter [a,b,omh] with excluded [a,omh] gives
        // one call for a at 0 and one for "b,omh" since the timestamp.
        if (timestamp > 0 && excludedLabels != null && excludedLabels.size() > 0) {
            Vector<String> labelFilters = new Vector<>();
            for (String label : labelFilter) {
                if (excludedLabels.contains(label) && !"omh".equals(label)) {
                    SapiSyncSettings.ItemBatch itemBatch = service.listBatch(0, folders, label, shared);
                    updateTable(remoteTable, itemBatch);
                } else {
                    labelFilters.add(label);
                }
            }
            if (!labelFilters.isEmpty()) {
                SapiSyncSettings.ItemBatch itemBatch = service.listBatch(timestamp, folders, StringUtil.joinWithComma(labelFilters), shared);
                updateTable(remoteTable, itemBatch);
            }
        } else {
            // A zero or negative timestamp, or no excluded labels, lists all filtered labels in
            // one call.
            SapiSyncSettings.ItemBatch itemBatch = service.listBatch(timestamp, folders, StringUtil.joinWithComma(labelFilter), shared);
            updateTable(remoteTable, itemBatch);
        }

        return remoteTable;
    }


    /**
     * Cursor handed to callers; it holds the IdsPage whose ids remain to be fetched, and
     * retrieveNextBatch shrinks that list on each call.
     */
    private class PagedItems implements Cursor {
        public SapiSyncSettings.IdsPage items;

        private PagedItems(SapiSyncSettings.IdsPage items) {
            this.items = items;
        }
    }

    ///
    /// Section for debug messages
    ///
    private static String skipMessage(String id) {
        return "skipping item id: " + id;
    }

    private static String joinErrorMessage() {
        return "Failed to join JSONArray items";
    }

    /**
     * Takes effect on the next retrieveItemsSince call.
     */
    public void setShared(boolean shared) {
        this.shared = shared;
    }

}

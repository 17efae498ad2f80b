/*
 * Serves one collection's items to the sync by way of settings. Single items go through
 * fetchItemData, which asks settings.fetchItems for one id with an optional reference, shared
 * label and field list. Pages, batches and changes call settings.fetchItems, fetchPage, listIds or
 * listBatch with the collection and the label filter. setExtraParams and setLabelFilter store
 * state that later page and batch calls read, so they only affect calls made after them.
 * retrieveNextBatch walks the id list in steps of at most PAGE_SIZE and carries the rest in an
 * IdsCursor that the caller hands back.
 */
package com.gallavio.sapisync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonObject;

/**
 * The remote side of a sync over one SAPI collection ("folders" of "folder" items, ...): pages and
 * batches of its items, the changes since a time, one item or some fields of many.
 */
public class SapiSyncTask implements SyncTask {

    /**
     * Wraps the settings' answer to fetchFields; nothing else in this class fills it.
     */
    public static class FieldsResult {
        public SapiSyncSettings.Response response;
    }

    /** Upper bound on ids sent per request in retrieveNextBatch. */
    private static final int PAGE_SIZE = 100;

    protected final SapiSyncSettings settings;
    protected final String itemType;
    protected final String collection;
    /**
     * Extra query parameters for the page and batch calls; null until setExtraParams is called,
     * and replaced when retrieveItems is given a shared label.
     */
    private Map<String, String> extraParams;
    /**
     * Labels the listings are limited to; read through labels(), which turns null or empty into no
     * filter.
     */
    private List<String> labelFilter;

    public SapiSyncTask(SapiSyncSettings settings, String itemType, String collection) {
        this.settings = settings;
        this.itemType = itemType;
        this.collection = collection;
    }

    /** reference: the local item's reference, sent so the server can match an item it lost the id of. */
    public Result fetchItem(String guid, String reference) throws SapiException {
        // Goes through the same one-id request as the other single-item calls, with only the
        // reference added; entry is null when the server has no such item.
        Result result = new Result();
        result.entry = fetchItemData(guid, null, null, reference);
        return result;
    }

    @Override
    public Response fetchItem(String guid, JsonArray fields, String origin) throws SapiException {
        Response response = new Response();
        response.item = fetchItemData(guid, fields, origin, null);
        return response;
    }

    @Override
    public Result sync(String guid, JsonArray fields, String origin) throws SapiException {
        SapiSyncSettings.ItemData item = fetchItemData(guid, fields, origin, null);
        Result result = new Result();
        // When the item is missing, data stays null; otherwise json holds the item's JSON and
        // metadata holds the reply's url.
        if (item != null) {
            result.data = new ItemJson();
            result.data.json = item.id;
            result.data.metadata = item.url;
        }
        return result;
    }

    @Override
    public FetchResult fetch(String guid) throws SapiException {
        SapiSyncSettings.ItemData item = fetchItemData(guid, null, null, null);
        FetchResult result = new FetchResult();
        if (item != null) {
            result.item = new FetchedItem();
            result.item.data = item.id;
            result.item.timestamp = item.url;
        }
        return result;
    }

    @Override
    public Result fetchItems(JsonArray itemIds) throws SapiException {
        Result result = new Result();
        // All ids go in a single request, not split into PAGE_SIZE batches, along with the label
        // filter and the extra parameters.
        result.page = settings.fetchItems(collection, itemIds, null, labels(), extraParams);
        return result;
    }

    @Override
    public Response retrieveItems(JsonArray itemIds) throws SapiException {
        Response response = new Response();
        // Same request as fetchItems; only the wrapper differs.
        response.result = settings.fetchItems(collection, itemIds, null, labels(), extraParams);
        return response;
    }

    @Override
    public Changes getChanges(long since) throws SapiException {
        Changes changes = new Changes();
        changes.result = new SapiSyncSettings.SettingsResult();
        // Only the ids of the changed batch are kept; the batch token from retrieveItemsSince is
        // not carried into the changes.
        JsonArray ids = retrieveItemsSince(since).items.ids;
        for (int i = 0; i < ids.length(); i++) {
            changes.result.guids.add(ids.optString(i));
        }
        return changes;
    }

    /** The item with the guid, or null when the server does not have it. */
    private SapiSyncSettings.ItemData fetchItemData(String guid, JsonArray fields, String origin, String reference)
            throws SapiException {
        JsonArray ids = new JsonArray();
        ids.add(guid);
        // A fresh map, so the extra parameters and label filter set on this task never reach
        // single-item requests.
        Map<String, String> params = new HashMap<>();
        if (reference != null) {
            params.put("reference", reference);
        }
        if (origin != null) {
            params.put("shared_labelid", origin);
        }
        if (fields != null && fields.length() > 0) {
            // Joins the field names with commas, so ["name", "size"] becomes "name,size"; a null
            // or empty array sends no fields parameter.
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < fields.length(); i++) {
                names.append(i > 0 ? "," : "").append(fields.optString(i));
            }
            params.put("fields", names.toString());
        }
        SapiSyncSettings.ItemsResponse response = settings.fetchItems(collection, ids, null, null, params);
        // Only the first entry of the reply is used, since one id was asked for; a reply with no
        // items gives null.
        JsonObject json = response.items.length() > 0 ? response.items.optJsonObject(0) : null;
        if (json == null) {
            return null;
        }
        SapiSyncSettings.ItemData item = new SapiSyncSettings.ItemData();
        item.id = json;
        item.url = response.url;
        return item;
    }

    public FieldsResult fetchFields(JsonArray guids, JsonArray fields) throws SapiException {
        FieldsResult result = new FieldsResult();
        result.response = settings.fetchFields(collection, guids, fields);
        return result;
    }

    @Override
    public ItemsPage retrieveItems(String labelId, JsonArray itemIds, String sharedLabelId) throws SapiException {
        // Without a shared label, the stored extra parameters and label filter apply; with one,
        // both are replaced by a map holding just shared_labelid.
        Map<String, String> params = extraParams;
        if (sharedLabelId != null) {
            params = new HashMap<>();
            params.put("shared_labelid", sharedLabelId);
        }
        ItemsPage page = new ItemsPage();
        page.items = settings.fetchPage(labelId, itemIds, sharedLabelId == null ? labels() : null, params);
        page.token = page.items.token;
        return page;
    }

    @Override
    public ItemsPage retrieveItemsForLabel(String label) throws SapiException {
        return retrieveItems(label, null, null);
    }

    @Override
    public ItemsPage retrieveSharedItems(String labelId, String sharedLabelId) throws SapiException {
        return retrieveItems(labelId, null, sharedLabelId);
    }

    @Override
    public void setExtraParams(Map<String, String> params) {
        this.extraParams = params;
    }

    @Override
    public void setLabelFilter(List<String> labelFilter) {
        this.labelFilter = labelFilter;
    }

    @Override
    public PageResult retrieveNextPage(JsonArray itemIds) throws SapiException {
        return retrieveNextItems(itemIds, null);
    }

    @Override
    public PageResult retrieveNextItems(JsonArray itemIds, JsonArray albumIds) throws SapiException {
        PageResult result = new PageResult();
        // A null or empty id list makes no request and returns a result whose items, token and
        // cursor are all null.
        if (itemIds != null && itemIds.length() > 0) {
            result.items = settings.fetchItems(collection, itemIds, albumIds, labels(), extraParams);
            result.token = result.items.token;
        }
        return result;
    }

    /** The cursor holds the ids not fetched yet; it is consumed as it is read. */
    @Override
    public PageResult retrieveNextBatch(Cursor cursor, ArrayList<String> skipItemIds) throws SapiException {
        // A null cursor starts a new walk by listing every id of the collection under the label
        // filter; otherwise the cursor's list is reused and shrunk in place.
        SapiSyncSettings.IdsPage ids = cursor != null ? ((IdsCursor) cursor).ids
                : settings.listIds(collection, null, null, null, null, labelFilter);
        JsonArray batch = new JsonArray();
        // Takes ids from the front until the batch holds PAGE_SIZE ids or the list runs out;
        // skipped ids are removed but not counted, so with 250 ids of which 100 of the first 200
        // are skipped, the batch fills after 200 removals and 50 ids stay for the next call.
        while (batch.length() < PAGE_SIZE && !ids.ids.isEmpty()) {
            String id = ids.ids.remove(0);
            if (skipItemIds == null || !skipItemIds.contains(id)) {
                batch.add(id);
            }
        }
        // If every removed id was skipped, the batch is empty and no items are fetched, yet a
        // cursor is still returned below while ids remain.
        PageResult result = retrieveNextItems(batch, null);
        // The token from the id listing replaces the one from the items fetch.
        result.token = ids.token;
        // No cursor once the list is empty, which is how a caller's loop knows the walk is over.
        if (!ids.ids.isEmpty()) {
            result.cursor = new IdsCursor(ids);
        }
        return result;
    }

    @Override
    public Batch retrieveItemsSince(long timestamp) throws SapiException {
        Batch batch = new Batch();
        // Lists the changes since the timestamp under the label filter; the batch token is the
        // listing's nextToken.
        batch.items = settings.listBatch(collection, timestamp, null, labels(), false);
        batch.token = batch.items.nextToken;
        return batch;
    }

    private String labels() {
        // Turns the filter into one comma-separated value, so ["a", "b"] becomes "a,b"; null or
        // empty means no label parameter.
        return labelFilter == null || labelFilter.isEmpty() ? null : String.join(",", labelFilter);
    }

    /**
     * Holds the shrinking id page between retrieveNextBatch calls; retrieveNextBatch casts any
     * cursor it gets to this type.
     */
    private static class IdsCursor implements Cursor {
        final SapiSyncSettings.IdsPage ids;

        IdsCursor(SapiSyncSettings.IdsPage ids) {
            this.ids = ids;
        }
    }
}

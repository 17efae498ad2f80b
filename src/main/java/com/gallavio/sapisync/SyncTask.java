package com.gallavio.sapisync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.JsonArray;

/**
 * The remote side of a media sync: pages of items by label or by id, batches of ids walked with a
 * cursor, and the changes since a time.
 */
public interface SyncTask {

    /** Where a walk over the ids stopped; handed back to retrieveNextBatch to go on. */
    interface Cursor {
    }

    /** The changed ids, and the token of the first answer. */
    class Batch {
        public SapiSyncSettings.ItemBatch items;
        public String token;
    }

    /** The items of a label. */
    class ItemsPage {
        public SapiSyncSettings.ItemsResponse items;
        public String token;
    }

    /** The items of one batch; cursor is null when no ids are left. */
    class PageResult {
        public SapiSyncSettings.ItemsResponse items;
        public String token;
        public Cursor cursor;
    }

    /** One item: item (its fields), or null when the server does not have it; result: the items of a fetch. */
    class Response {
        public SapiSyncSettings.ItemData item;
        public SapiSyncSettings.ItemsResponse result;
    }

    /** page: the items of a fetch by ids; data: one item as JSON with the url prefix of its urls; entry: one item. */
    class Result {
        public SapiSyncSettings.ItemsResponse page;
        public ItemJson data;
        public SapiSyncSettings.ItemData entry;
    }

    class ItemJson {
        public json.JsonObject json;
        public String metadata;
    }

    /** item is null when the server does not have the item; data is its JSON, timestamp the url prefix. */
    class FetchResult {
        public FetchedItem item;
    }

    class FetchedItem {
        public json.JsonObject data;
        public String timestamp;
    }

    /** The ids changed since a time. */
    class Changes {
        public SapiSyncSettings.SettingsResult result;
    }

    /** One item with the fields (null: all); origin: the shared label it was reached through, or null. */
    Response fetchItem(String guid, JsonArray fields, String origin) throws SapiException;

    Result sync(String guid, JsonArray fields, String origin) throws SapiException;

    FetchResult fetch(String guid) throws SapiException;

    /** The items with the ids, in one request. */
    Result fetchItems(JsonArray itemIds) throws SapiException;

    Response retrieveItems(JsonArray itemIds) throws SapiException;

    Changes getChanges(long since) throws SapiException;

    ItemsPage retrieveItems(String labelId, JsonArray itemIds, String sharedLabelId) throws SapiException;

    ItemsPage retrieveItemsForLabel(String label) throws SapiException;

    ItemsPage retrieveSharedItems(String labelId, String sharedLabelId) throws SapiException;

    void setExtraParams(Map<String, String> params);

    void setLabelFilter(List<String> labelFilter);

    PageResult retrieveNextPage(JsonArray itemIds) throws SapiException;

    PageResult retrieveNextItems(JsonArray itemIds, JsonArray albumIds) throws SapiException;

    PageResult retrieveNextBatch(Cursor cursor, ArrayList<String> skipItemIds) throws SapiException;

    Batch retrieveItemsSince(long timestamp) throws SapiException;
}

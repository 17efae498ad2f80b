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

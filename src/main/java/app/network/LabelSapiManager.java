/*
 * Implements MediaRemoteApi by sending SAPI requests for labels and their items. A SapiHandler
 * sends label commands (join, get, remove-item), while a SapiSyncSettings client fetches item
 * metadata through queryLabels. queryLabels scopes the lookup by shared_labelid when a label or
 * join token is given, and by the default omh,dropbox types otherwise. fetchItem joins a label by
 * token and then loads it as shared; fetchAlbum loads a label, pages through its item ids 500 at a
 * time and parses them into ItemRecords. listMedia turns retrieved items into metadata Records
 * through media-type plugins. create() builds both helpers from the Controller configuration.
 */
package app.network;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaRemoteItemsRetriever;
import com.gallavio.client.source.PayloadItem;
import com.gallavio.client.source.SourceItemHandler;
import com.gallavio.client.storage.Record;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import app.collection.ItemRecord;
import app.collection.ItemSection;
import app.sapi.SapiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import media.plugin.MediaTypePluginManager;

import json.JsonArray;
import json.JsonObject;

/**
 * The {@code LabelSapiManager} is a concrete implementation of the {@link MediaRemoteApi}
 * interface: all of its methods work by querying SAPI.
 */
public class LabelSapiManager implements MediaRemoteApi {
    /**
     * Sends label commands; used by fetchLabel, fetchItem and fetchItems.
     */
    private final SapiHandler sapiHandler;
    /**
     * Item metadata client used by queryLabels and by the retriever built in createSyncSource.
     */
    private final SapiSyncSettings syncClient;

    public LabelSapiManager(SapiHandler sapiHandler, SapiSyncSettings syncClient) {
        this.sapiHandler = sapiHandler;
        this.syncClient = syncClient;
    }

    /**
     * Creates a new instance of {@link MediaRemoteApi}
     */
    public static MediaRemoteApi create() {
        Configuration config = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(config, config.buildSyncConfig());

        SapiSyncSettings sapiSettingsCtx = new SapiSyncSettings(Controller.getInstance().getConfiguration());
        return new LabelSapiManager(sapiHandler, sapiSettingsCtx);
    }

    /**
     * Builds a retriever limited to the source's supported types, with an empty Vector, an empty
     * list and a null argument; listMedia adds the shared_labelid parameter before using it.
     */
    private SyncTask createSyncSource(BaseSource baseSource) {
        return new MediaRemoteItemsRetriever(
                syncClient,
                baseSource.getSupportedTypes(),
                new Vector(),
                new ArrayList<String>(),
                null,
                Controller.getInstance().getMediaController(),
                Controller.getInstance().getEventListener());
    }

    /**
     * A non-null label switches to shared lookup: types becomes null and shared_labelid=label is
     * sent, so items are matched by label rather than by type. With a null label, types is
     * "omh,dropbox" and no query parameters are sent. Returns null when the client gives no
     * result.
     */
    private JsonArray queryLabels(JsonArray guids, JsonArray fields, String label) throws Exception {
        String types;
        Map<String, String> queryParams = null;
        if (label != null) {
            types = null;
            queryParams = new HashMap<>();
            queryParams.put("shared_labelid", label);
        } else {
            types = getDefaultTypes();
        }

        SapiSyncSettings.Result result =
                syncClient.getItemsMetadata(guids, fields, types, queryParams);

        return result != null ? result.items : null;
    }

    /**
     * Requests label/get for one id; shared lookups add an origin filter, e.g.
     * {"data":{"labelids":["42"],"origin":["SHARED"]}}. Returns the first entry of data.labels, or
     * null when data or labels is absent.
     */
    private JsonObject fetchLabel(String labelId, boolean isShared) throws Exception {
        JsonObject params = new JsonObject();
        JsonArray labelIds = new JsonArray();
        labelIds.put(labelId);
        if (isShared) {
            JsonArray origins = new JsonArray();
            origins.put(Labels.Origin.SHARED.toString());
            JsonObject filter = new JsonObject();
            filter.put("labelids", labelIds).put("origin", origins);
            params.put("data", filter);
        } else {
            params.put("data", new JsonObject().put("labelids", labelIds));
        }
        JsonObject response = sapiHandler.query("label", "get", null, null, params, "POST");
        if (response != null && response.has("data")) {
            JsonObject data = response.getJsonObject("data");
            if (data.has("labels")) {
                JsonArray labels = data.getJsonArray("labels");
                return labels.getJsonObject(0);
            }
        }
        return null;
    }

    private String getDefaultTypes() {
        ArrayList<String> types = new ArrayList<>();
        types.add("omh");
        types.add("dropbox");
        return StringUtil.join(types, ",");
    }

    /**
     * Reads pageSize ids starting at index page, which is an offset and not a page number, and
     * queries their metadata, shared by joinToken or by default types. Each parsed item is
     * appended to labelItems; a parse error is logged through RxUtils.logError and that item is
     * not added.
     */
    private void collectItemMetadata(int page, int pageSize, boolean shared, JsonArray labelsId,
                                      JsonArray fields, String joinToken, Vector<ItemRecord> labelItems) throws Exception {
        Vector<Long> itemIds = new Vector<>();
        JsonArray itemIdsJson;
        int i;
        for (i = 0; i < pageSize; i++) {
            // Every id string must be numeric, otherwise Long.valueOf throws and the whole album
            // fetch fails.
            itemIds.add(Long.valueOf(labelsId.getString(i + page)));
        }

        itemIdsJson = new JsonArray(itemIds);
        JsonArray items;
        if (shared) {
            items = queryLabels(itemIdsJson, fields, joinToken);
        } else {
            items = queryLabels(itemIdsJson, fields, null);
        }

        ItemJsonParser parser = new ItemJsonParser();
        for (i = 0; i < items.length(); ++i) {
            parser.parse(items.getJsonObject(i)).subscribe(labelItems::add, RxUtils.logError);
        }
    }

    private static String describeRetrieval(List mediaIds, String label) {
        return "Going to retrieve metadata for " + mediaIds.size() + " items with shared_labelid " + label;
    }

    private static String describeMissingLabel(String label) {
        return "Metadata not found for label " + label;
    }

    private static String describeMissingMediaType(JsonObject item) {
        return "MediaType is null for item with GUID " + item.optString("id") + ": " +
                "cannot fill the metadata tuple";
    }

    private static String itemMetadataErrorMessage() {
        return "Error in getItemMetadata";
    }

    private static String labelsErrorMessage() {
        return "Error in getItemMetadata";
    }

    private static String labelIdMessage(int labelId) {
        return "Label id from join SAPI is: " + labelId;
    }

    /**
     * Joins a label with the given token through label/join, then loads that label with the shared
     * origin filter. A blank token is rejected before any request. A response without data becomes
     * a SapiException when SapiError recognises it as an error, and a generic exception otherwise.
     */
    @Override
    public JsonObject fetchItem(String token) throws Exception {
        if (StringUtil.isBlank(token)) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        try {
            Vector<String> params = new Vector<>();
            params.add(String.format("%s=%s", "token", token));

            JsonObject response = sapiHandler.query("label", "join", params, null, null, "POST");
            if (response != null && response.has("data")) {
                JsonObject json = response.getJsonObject("data");
                int labelId = json.getInt("labelid");

                Logger.debugWith("LabelSapiManager", () -> LabelSapiManager.labelIdMessage(labelId));

                return fetchLabel(String.valueOf(labelId), true);
            } else {
                if (SapiError.isErrorResponse(response)) {
                    SapiError sapiError = SapiError.fromResponse(response);
                    throw sapiError.toSapiException();
                }
                throw new Exception("Cannot handle SAPI response");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sends label/remove-item with body {"data":{"labelid":...,"items":[guids...]}} and returns
     * the raw response; an empty guids list still sends the request, with an empty items array.
     */
    @Override
    public JsonObject fetchItems(String labelId, List<String> guids) throws Exception {
        JsonObject params = new JsonObject();
        JsonObject data = new JsonObject();
        data.put("labelid", labelId);
        JsonArray guidsBody = new JsonArray();
        for (String guid: guids) {
            guidsBody.put(guid);
        }
        data.put("items", guidsBody);
        params.put("data", data);

        return sapiHandler.query("label", "remove-item", null, null, params, "POST");
    }

    /**
     * Retrieves the given ids through a retriever scoped by shared_labelid and turns each returned
     * item into a new Record of the source's metadata table. A missing or empty result yields an
     * empty list rather than null.
     */
    @Override
    public List<Record> listMedia(List<String> mediaIds, String label,
                                  BaseSource baseSource) throws SapiException, JSONException {
        Logger.debugWith("LabelSapiManager", () -> describeRetrieval(mediaIds, label));

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("shared_labelid", label);

        SyncTask mediaItemsRetriever;
        JsonArray itemsGuid = new JsonArray();
        for (String id : mediaIds) {
            itemsGuid.put(id);
        }
        mediaItemsRetriever = createSyncSource(baseSource);
        mediaItemsRetriever.setExtraParams(queryParams);

        SyncTask.Response response = mediaItemsRetriever.retrieveItems(itemsGuid);
        if (response == null
                || response.result == null
                || response.result.items == null
                || response.result.items.length() == 0) {
            Logger.debugWith("LabelSapiManager", () -> describeMissingLabel(label));
            return new ArrayList<>();
        }

        JsonArray items = response.result.items;
        List<Record> list = new ArrayList<>();
        for (int i = 0; i < items.length(); ++i) {
            JsonObject item = items.getJsonObject(i);
            String mediaType = item.optString("mediatype");
            // Items without a media type are logged and left out, because no plugin can be chosen
            // to fill their record.
            if (mediaType == null) {
                Logger.errorWith("LabelSapiManager", () -> describeMissingMediaType(item));
            } else {
                // The plugin for the item's media type fills the record from a PayloadItem keyed
                // by the item id, with the state character 'N'; the record is added only after
                // handleItemChange returns.
                Record record = baseSource.getMetadataTable().newRecord();
                SourceItemHandler itemHandler = MediaTypePluginManager.createSource(
                        mediaType,
                        null,
                        Controller.getInstance().getMessageHelper());
                PayloadItem payload = new PayloadItem(item.getString("id"),
                        mediaType,
                        'N',
                        null,
                        item, null);
                payload.setKey(item.getString("id"));
                itemHandler.handleItemChange(record, null, payload);
                list.add(record);
            }
        }
        return list;
    }

    /**
     * Single-item lookup without a join token, so saveItem queries by the default types.
     */
    @Override
    public JsonObject updateItem(Long id, JsonArray fields) {
        return saveItem(id, fields, null);
    }

    /**
     * Looks up metadata for several ids, shared when joinToken is non-null. Failures are logged
     * only when level 0 is loggable and are returned as null.
     */
    @Override
    public JsonArray updateItems(List<Long> ids, JsonArray fields, String joinToken) {
        try {
            JsonArray idsArray = new JsonArray();
            for (Long id : ids) {
                idsArray.put(id);
            }
            return queryLabels(idsArray, fields, joinToken);
        } catch (Exception e) {
            if (Logger.isLoggable(0)) {
                Logger.errorWithCause("LabelSapiManager", () -> labelsErrorMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns the first item of a single-id lookup, or null on any exception, including the
     * NullPointerException when queryLabels returns null.
     */
    @Override
    public JsonObject saveItem(Long id, JsonArray fields, String joinToken) {
        try {
            JsonArray ids = new JsonArray().put(id);
            JsonArray items = queryLabels(ids, fields, joinToken);
            return items.optJsonObject(0);
        } catch (Exception e) {
            if (Logger.isLoggable(0)) {
                Logger.errorWithCause("LabelSapiManager", () -> itemMetadataErrorMessage(), e);
            }
        }
        return null;
    }

    /**
     * Builds an ItemSection for a label: returns null for a blank id, throws when the label is not
     * found, and rethrows any other failure after logging. labelId also serves as the join token,
     * so shared albums are queried by shared_labelid.
     */
    @Override
    public ItemSection fetchAlbum(String labelId, boolean isShared) throws Exception {
        if (StringUtil.isBlank(labelId)) {
            return null;
        }


        try {
            JsonArray fields = new JsonArray();
            fields.put("thumbnails");
            fields.put("creationdate");
            fields.put("modificationdate");
            fields.put("uploaded");

            JsonObject labelMetadata = fetchLabel(labelId, isShared);
            if (labelMetadata == null) {
                throw new Exception("label/get returned no label " + labelId);
            }

            ArrayList<String> labelTypes = new ArrayList<>();
            // A label without types yields an empty type list.
            JsonArray labelTypesJson =  labelMetadata.optJsonArray("types");
            if (labelTypesJson != null) {
                for (int i = 0; i < labelTypesJson.length(); ++i) {
                    labelTypes.add(labelTypesJson.getString(i));
                }
            }

            // A label without an items key is treated as having no items.
            JsonArray items = labelMetadata.optJsonArray("items");
            if (items == null) {
                items = new JsonArray();
            }
            // Ids are fetched in pages of 500: e.g. 1200 ids give ceil(1200/500.0)=3 pages at
            // offsets 0, 500 and 1000, with sizes 500, 500 and 200. 500 or fewer ids, including
            // none, use a single page.
            int requestPages;
            if (items.length() > 500) {
                requestPages = (int)Math.ceil(items.length() / 500.0);
            } else {
                requestPages = 1;
            }

            Vector<ItemRecord> labelItems = new Vector<>();
            for (int page = 0; page < requestPages; ++page) {
                int offset = page * 500;
                int pageSize = Math.min(500, items.length() - offset);
                collectItemMetadata(offset, pageSize, isShared, items, fields, labelId, labelItems);
            }

            return new ItemSection(labelId, labelItems, labelTypes);
        } catch (Exception e) {
            if (Logger.isLoggable(0)) {
                Logger.error("LabelSapiManager", "Error in getLabelsBasicInfo", e);
            }
            throw e;
        }
    }
}

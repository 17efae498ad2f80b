package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.sapi.SapiError;
import json.JsonArray;
import json.JsonObject;

/**
 * The SAPI media calls of a sync: items by id, the ids of a source, the changes since a time. Each
 * call goes through a SapiHandler built from the configuration; an answer without "data" fails with
 * the server's error.
 */
public class SapiSyncSettings {

    /** The items of one fetch, and the token the server gave with them. */
    public static class ItemsResponse {
        public JsonArray items;
        public String token;
        /** Prefix of the items' relative urls; null when they are whole. */
        public String url;
    }

    /** One item: id is the item's JSON as the server sent it, url the prefix of its relative urls. */
    public static class ItemData {
        public JsonObject id;
        public String url;
    }

    /** The items of a metadata request. */
    public static class Result {
        public JsonArray items;
    }

    /** The guids changed since a time. */
    public static class SettingsResult {
        public List<String> guids = new ArrayList<>();
    }

    /** The ids of a source, taken from the front as batches are fetched. */
    public static class IdsPage {
        public List<String> ids = new ArrayList<>();
        public String token;
    }

    /** The ids changed since a time, with the token to ask from next. */
    public static class ItemBatch {
        public JsonArray ids;
        public JsonArray albumIds;
        public JsonArray folderIds;
        public String nextToken;
    }

    /** The fields asked for some items. */
    public static class Response {
        public JsonArray items;
    }

    private final Configuration configuration;

    public SapiSyncSettings(Configuration configuration) {
        this.configuration = configuration;
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    /**
     * Throws the response's error. With required set, a response that carries no error code still
     * fails (as Unknown), since the caller found no data in it.
     */
    public static void checkResponse(JsonObject response, String message, boolean required) throws SapiException {
        if (response != null && SapiError.isErrorResponse(response)) {
            SapiError error = SapiError.fromResponse(response);
            throw new SapiException(error.getCode(), message, error.getCause());
        }
        if (required) {
            throw new SapiException.Unknown();
        }
    }

    public ItemsResponse fetchItems(JsonArray itemIds, JsonArray albumIds, String labels,
                                    Map<String, String> extraParams) throws SapiException {
        return fetchItems("media", itemIds, albumIds, labels, extraParams);
    }

    /** The items of the collection ("media", "folders", ...) with the ids. */
    public ItemsResponse fetchItems(String collection, JsonArray itemIds, JsonArray albumIds, String labels,
                                    Map<String, String> extraParams) throws SapiException {
        JsonObject request = new JsonObject();
        try {
            request.put("ids", itemIds);
            if (albumIds != null && albumIds.length() > 0) {
                request.put("albumids", albumIds);
            }
        } catch (JSONException e) {
            throw unknown(e);
        }
        return toItems(call(collection, "get", params(labels, extraParams), request));
    }

    /** The items of a label; the label id goes in the request. */
    public ItemsResponse fetchPage(String labelId, JsonArray itemIds, String labels,
                                   Map<String, String> extraParams) throws SapiException {
        JsonObject request = new JsonObject();
        try {
            request.put("labelid", labelId);
            if (itemIds != null && itemIds.length() > 0) {
                request.put("ids", itemIds);
            }
        } catch (JSONException e) {
            throw unknown(e);
        }
        return toItems(call("label", "get-items", params(labels, extraParams), request));
    }

    /** Every item id of the user's source in the albums, grouped as given (e.g. "yearly"). */
    public IdsPage listIds(String userId, String grouping, String sourceId, Vector<String> albums,
                           List<String> labels) throws SapiException {
        return listIds("media", userId, grouping, sourceId, albums, labels);
    }

    /** The ids of the collection; null arguments are not sent. */
    public IdsPage listIds(String collection, String userId, String grouping, String sourceId,
                           Vector<String> albums, List<String> labels) throws SapiException {
        Vector<String> params = new Vector<>();
        if (userId != null) {
            params.add("userid=" + userId);
        }
        if (grouping != null) {
            params.add("group=" + grouping);
        }
        if (sourceId != null) {
            params.add("source=" + sourceId);
        }
        if (albums != null && !albums.isEmpty()) {
            params.add("albumid=" + String.join(",", albums));
        }
        if (labels != null && !labels.isEmpty()) {
            params.add("labels=" + String.join(",", labels));
        }
        JsonObject data = call(collection, "get-ids", params, null);
        IdsPage page = new IdsPage();
        try {
            JsonArray ids = data.has("ids") ? data.getJsonArray("ids") : new JsonArray();
            for (int i = 0; i < ids.length(); i++) {
                page.ids.add(ids.getString(i));
            }
        } catch (JSONException e) {
            throw unknown(e);
        }
        page.token = data.getNullableString("token");
        return page;
    }

    /** The ids changed since the time (0: all) in the folders, for the labels. */
    public ItemBatch listBatch(long since, Vector<String> folders, String labels, boolean shared) throws SapiException {
        return listBatch("media", since, folders, labels, shared);
    }

    /** The ids of the collection changed since the time. */
    public ItemBatch listBatch(String collection, long since, Vector<String> folders, String labels,
                               boolean shared) throws SapiException {
        Vector<String> params = new Vector<>();
        params.add("from=" + since);
        if (folders != null && !folders.isEmpty()) {
            params.add("folderid=" + String.join(",", folders));
        }
        if (labels != null && !labels.isEmpty()) {
            params.add("labels=" + labels);
        }
        if (shared) {
            params.add("shared_items=true");
        }
        JsonObject data = call(collection, "get-changes", params, null);
        ItemBatch batch = new ItemBatch();
        try {
            batch.ids = data.has("ids") ? data.getJsonArray("ids") : new JsonArray();
            batch.albumIds = data.has("albumids") ? data.getJsonArray("albumids") : new JsonArray();
            batch.folderIds = data.has("folderids") ? data.getJsonArray("folderids") : new JsonArray();
        } catch (JSONException e) {
            throw unknown(e);
        }
        batch.nextToken = data.getNullableString("token");
        return batch;
    }

    /** The fields (null: all) of the media items with the ids, of the types (null: any). */
    public Result getItemsMetadata(JsonArray itemIds, JsonArray fields, String types, Map<String, String> extraParams)
            throws SapiException {
        Vector<String> params = params(null, extraParams);
        if (types != null) {
            params.add("types=" + types);
        }
        JsonObject request = new JsonObject();
        try {
            request.put("ids", itemIds);
            if (fields != null) {
                request.put("fields", fields);
            }
        } catch (JSONException e) {
            throw unknown(e);
        }
        Result result = new Result();
        result.items = toItems(call("media", "get", params, request)).items;
        return result;
    }

    /** The named fields of the collection's items with the ids. */
    public Response fetchFields(String collection, JsonArray ids, JsonArray fields) throws SapiException {
        JsonObject request = new JsonObject();
        try {
            request.put("ids", ids);
            if (fields != null) {
                request.put("fields", fields);
            }
        } catch (JSONException e) {
            throw unknown(e);
        }
        Response response = new Response();
        response.items = toItems(call(collection, "get", null, request)).items;
        return response;
    }

    private static Vector<String> params(String labels, Map<String, String> extraParams) {
        Vector<String> params = new Vector<>();
        if (labels != null && !labels.isEmpty()) {
            params.add("labels=" + labels);
        }
        if (extraParams != null) {
            for (Map.Entry<String, String> e : extraParams.entrySet()) {
                params.add(e.getKey() + "=" + e.getValue());
            }
        }
        return params;
    }

    private static ItemsResponse toItems(JsonObject data) throws SapiException {
        ItemsResponse response = new ItemsResponse();
        try {
            response.items = data.has("items") ? data.getJsonArray("items") : new JsonArray();
        } catch (JSONException e) {
            throw unknown(e);
        }
        response.token = data.getNullableString("token");
        response.url = data.getNullableString("url");
        return response;
    }

    /**
     * Signs in with the account's credentials; the authorized HTTP client keeps the session key
     * that the reply carries.
     */
    public void login() throws SapiException {
        JsonObject response;
        try {
            response = createSapiHandler().query("login", "login", null, null, null, "POST");
        } catch (NotAuthorizedCallException e) {
            // The server refused the credentials (401) or the user is disabled (403).
            throw new SapiException(e.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER
                    ? "HTTP-403" : "HTTP-401", "login login failed", e.getMessage());
        } catch (IOException e) {
            SapiException.NoConnection noConnection = new SapiException.NoConnection();
            noConnection.addSuppressed(e);
            throw noConnection;
        } catch (JSONException e) {
            throw unknown(e);
        }
        checkResponse(response, "login login failed", false);
    }

    /** Sends the request as the call's "data"; returns the answer's "data", or throws its error. */
    private JsonObject call(String resource, String action, Vector<String> params, JsonObject request)
            throws SapiException {
        JsonObject response;
        try {
            response = createSapiHandler().query(resource, action, params, null,
                    request == null ? null : new JsonObject().put("data", request), request == null ? "GET" : "POST");
        } catch (IOException e) {
            SapiException.NoConnection noConnection = new SapiException.NoConnection();
            noConnection.addSuppressed(e);
            throw noConnection;
        } catch (JSONException e) {
            throw unknown(e);
        }
        if (response != null && response.has("data")) {
            try {
                return response.getJsonObject("data");
            } catch (JSONException e) {
                throw unknown(e);
            }
        }
        checkResponse(response, resource + " " + action + " failed", true);
        return null;
    }

    private static SapiException unknown(Exception cause) {
        SapiException.Unknown unknown = new SapiException.Unknown();
        unknown.addSuppressed(cause);
        return unknown;
    }
}

/*
 * Fetches metadata for a list of item guids from the server through SapiSyncSettings, asking only
 * for the fields in FIELDS. A non-null dotId is sent as shared_labelid. A SapiException is logged
 * with the source's id and returns null.
 */
package app.mediaquery;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.plugins.SyncSource;
import json.JsonArray;
import store.RemoteMediaStore;

/**
 * Asks the server (media/get) for the fields a story's item is built from.
 */
public class RemoteMediaQuery implements RemoteMediaStore {

    /**
     * Field names sent with every request; the returned items hold only these fields.
     */
    private static final List<String> FIELDS =
            Arrays.asList("mediatype", "creationdate", "thumbnails", "metadata", "playbackurl", "url");

    private final SyncSource source;

    public RemoteMediaQuery(SyncSource source) {
        this.source = source;
    }

    @Override
    public JsonArray fetchCurationJson(List<String> guids, String dotId) {
        // params is null, not an empty map, when dotId is null.
        Map<String, String> params = dotId != null ? Collections.singletonMap("shared_labelid", dotId) : null;
        try {
            return new SapiSyncSettings(Controller.getInstance().getConfiguration())
                    .getItemsMetadata(new JsonArray(guids), new JsonArray(FIELDS), null, params).items;
        } catch (SapiException e) {
            Logger.errorWithCause("RemoteMediaQuery", () -> "Cannot fetch the items of source " + source.getId(), e);
            return null;
        }
    }
}

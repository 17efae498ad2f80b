/*
 * Refreshes an item's remote content URL from the server, plus its MIME type for videos, and
 * stores them on the item's row. refresh checks that cloud is enabled, and fetchUrls asks only for
 * the fields that the media type needs and turns the reply into a string array. storeUrls then
 * writes the non-blank entries back. Errors make fetchUrls return null, while a failed store is
 * only logged.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import json.JsonArray;

import app.media3.MediaItem2;
import app.media3.MediaSourceProvider;

import media.plugin.MediaTypePluginManager;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;

public class RemoteItemInfoProvider {
    private final MediaSourceProvider mediaSourceProvider;
    private final Configuration configuration;
    private final FeatureFlags features;

    public RemoteItemInfoProvider(MediaSourceProvider mediaSourceProvider, Controller controller) {
        this(mediaSourceProvider, PlatformLocator.getFeatures(), controller);
    }

    /**
     * Pictures need only url, and videos need url plus playbackurl; any other type gives null.
     */
    private String[] getFieldNames(Record item) {
        String mediaType = MediaTypePluginManager.findPluginFor(item).getType();

        switch (mediaType) {
            case "picture":
                return new String[]{"url"};
            case "video":
                return new String[]{"url", "playbackurl"};
            default:
                return null;
        }
    }

    /**
     * This array layout is what storeUrls reads: index 0 is the URL to store, and index 1, present
     * only for videos, is the content type. For a video, index 0 holds the playback URL rather
     * than the plain url.
     */
    private String[] getUrls(MediaItem2 info) {
        String mediaType = info.getMediaType();

        switch (mediaType) {
            case "picture":
                return new String[]{info.getUrl()};
            case "video":
                return new String[]{info.getPlaybackUrl(), info.getPlaybackContentType()};
            default:
                return null;
        }
    }

    private static String errorMessage() {
        return "Failed to update remote path";
    }

    private String[] fetchUrls(Record item) {
        try {
            // Without a guid there is nothing to ask the server for, so null is returned before
            // any request is made.
            if (item.isNull(item.getColumnIndex("guid"))) {
                return null;
            }

            JsonArray fields = new JsonArray();
            String[] fieldNames = getFieldNames(item);

            for (String fieldName : fieldNames) {
                fields.add(fieldName);
            }

            // Null for items the user owns; otherwise the guid of the DEFAULT-origin label that
            // gives access.
            String origin = LabelUtils.findOriginLabelGuid(item);
            SyncTask sapiClient = createRequest();
            int guidColumn = item.getColumnIndex("guid");
            String itemGuid = item.getStringValue(guidColumn);
            SyncTask.Response response = sapiClient.fetchItem(itemGuid, fields, origin);

            if (response != null && response.item != null) {
                SapiSyncSettings.ItemData data = response.item;
                MediaItem2 info = new MediaItem2(data.id, data.url);
                return getUrls(info);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error("RemoteItemInfoProvider", "Failed to retrieve remote url", e);
            return null;
        }
    }

    private void storeUrls(Record item, String[] remoteUrls, Table table) {
        try {
            String itemUrl = remoteUrls[0];
            String mimeType = remoteUrls.length > 1 ? remoteUrls[1] : null;
            Record tmpItem = table.newRecordForKey(item.getKey());
            // itemModified keeps the table untouched when both values are blank, e.g. a picture
            // reply with an empty url writes nothing.
            boolean itemModified = false;

            if (StringUtil.isNotBlank(itemUrl)) {
                // The column indexes come from the item's record and are applied to a fresh record
                // from the table, so both must share a layout.
                int indx = item.getColumnIndex("item_remote_url");
                tmpItem.setString(indx, itemUrl);
                itemModified = true;
            }

            if (StringUtil.isNotBlank(mimeType)) {
                int indx = item.getColumnIndex("mime");
                tmpItem.setString(indx, mimeType);
                itemModified = true;
            }

            if (itemModified) {
                table.open();
                table.updateRecordWithNotify(tmpItem, false);
            }
        } catch (Exception e) {
            Logger.errorWithCause("RemoteItemInfoProvider", () -> errorMessage(), e);
        }
    }

    /**
     * Protected so that a subclass can supply its own client; new settings are built from the
     * configuration on every request.
     */
    protected SyncTask createRequest() {
        SapiSyncSettings sapiSyncSettings = new SapiSyncSettings(this.configuration);
        return this.mediaSourceProvider.createSyncTask(sapiSyncSettings);
    }

    /**
     * The fetched URLs are returned even when storing them failed, since storeUrls only logs its
     * errors.
     */
    public String[] refresh(Record item, Table table) {
        if (!this.features.isCloudEnabled()) {
            return null;
        }

        String[] urls = this.fetchUrls(item);

        if (urls != null) {
            this.storeUrls(item, urls, table);
        }

        return urls;
    }

    public RemoteItemInfoProvider(MediaSourceProvider mediaSourceProvider, FeatureFlags features, Controller controller) {
        this.mediaSourceProvider = mediaSourceProvider;
        this.configuration = controller.getConfiguration();
        this.features = features;
    }
}

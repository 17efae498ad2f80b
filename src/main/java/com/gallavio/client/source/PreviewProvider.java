/*
 * Fetches a preview image URL for a media item from the server and stores it on the item's row.
 * getPreview first checks that the media plugin has a default thumbnail and that cloud is enabled.
 * fetchRemoteUrl then asks the server for the item's thumbnails, and saveLocalPath writes the
 * chosen URL to the preview_remote_url column. Failures at each step are logged and lead to a null
 * result rather than an exception.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.util.Logger;
import com.gallavio.util.MediaFolder;
import com.gallavio.util.ThumbnailUtil;

import json.JsonArray;

import app.media3.MediaItem2;
import app.media3.MediaSourceProvider;

import media.plugin.MediaTypePluginManager;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;

public class PreviewProvider {
    private final MediaSourceProvider mediaSourceProvider;
    private final Configuration configuration;
    private final FeatureFlags features;
    private final MediaFolder thumbnailFolder;
    private final MediaFolder previewFolder;

    public PreviewProvider(MediaSourceProvider mediaSourceProvider, Controller controller) {
        this(mediaSourceProvider, PlatformLocator.getFeatures(), controller);
    }

    private static String remoteUrlErrorMessage() {
        return "Failed to retrieve remote url";
    }

    private static String localPathErrorMessage() {
        return "Failed to update preview local path";
    }

    /**
     * Returns null when the item has no guid, when the server returns no item, or when any step
     * throws.
     */
    private String fetchRemoteUrl(Record item) {
        try {
            if (item.isNull(item.getColumnIndex("guid"))) {
                return null;
            }

            JsonArray fields = new JsonArray();
            fields.add("thumbnails");
            // For items the user does not own, the guid of the DEFAULT-origin label that gives
            // access is sent with the request; for owned items it is null.
            String origin = LabelUtils.findOriginLabelGuid(item);
            SyncTask sapiClient = createSapiRequest();
            int guidColumn = item.getColumnIndex("guid");
            String itemGuid = item.getStringValue(guidColumn);
            SyncTask.Response response = sapiClient.fetchItem(itemGuid, fields, origin);

            if (response != null && response.item != null) {
                SapiSyncSettings.ItemData data = response.item;
                MediaItem2 thumbnailInfo = new MediaItem2(data.id, data.url);
                // ThumbnailUtil gets the thumbnails with the thumbnail and preview sizes read at
                // construction, and the URL kept is the second entry of its result.
                String[] multipleUrls = ThumbnailUtil.getUrls(thumbnailInfo.getThumbnails(), this.thumbnailFolder, this.previewFolder, thumbnailInfo.getSourceId());
                return multipleUrls[1];
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.errorWithCause("PreviewProvider", () -> remoteUrlErrorMessage(), e);
            return null;
        }
    }

    private void saveLocalPath(Record record, String remoteUrl, Table table) {
        try {
            // A fresh record keyed like the item carries only this one column; the column index is
            // read from the item's record, so the item and the table must share a layout.
            Record tmpItem = table.newRecordForKey(record.getKey());
            int indx = record.getColumnIndex("preview_remote_url");
            tmpItem.setString(indx, remoteUrl);
            table.open();
            table.updateRecordWithNotify(tmpItem, false);
        } catch (Exception e) {
            Logger.errorWithCause("PreviewProvider", () -> localPathErrorMessage(), e);
        }
    }

    /**
     * Protected so that a subclass can supply its own client; each call builds new settings from
     * the configuration.
     */
    protected SyncTask createSapiRequest() {
        SapiSyncSettings sapiSyncSettings = new SapiSyncSettings(this.configuration);
        return this.mediaSourceProvider.createSyncTask(sapiSyncSettings);
    }

    public String getPreview(Record item, Table table) {
        if (!MediaTypePluginManager.findPluginFor(item).hasDefaultThumbnail()) {
            return null;
        } else if (!this.features.isCloudEnabled()) {
            return null;
        } else {
            String remoteUrl = this.fetchRemoteUrl(item);

            if (remoteUrl != null) {
                this.saveLocalPath(item, remoteUrl, table);
            }

            return remoteUrl;
        }
    }

    public PreviewProvider(MediaSourceProvider mediaSourceProvider, FeatureFlags features, Controller controller) {
        this.mediaSourceProvider = mediaSourceProvider;
        this.configuration = controller.getConfiguration();
        this.features = features;
        this.thumbnailFolder = controller.getMessageHelper().getThumbnailSize();
        this.previewFolder = controller.getMessageHelper().getPreviewSize();
    }
}

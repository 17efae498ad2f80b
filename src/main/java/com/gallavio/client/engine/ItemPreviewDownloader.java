package com.gallavio.client.engine;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

import app.bus.MessageBus;
import app.mediametadata.MediaMetadataUtils;

/**
 * Downloads and manage an item preview
 */
public class ItemPreviewDownloader extends ItemDownloader {

    public ItemPreviewDownloader(Record item, Table table, String tempDirectory,
            String targetDirectory, MetadataRefresher metadataRefresher) {
        super(item, table, tempDirectory, targetDirectory, metadataRefresher);
        // Kept so the success message names the source table.
        this.sourceName = table.getName();
    }

    private String sourceName;

    /**
     * Executes the download action itself.
     *
     * @return The path of the final file if the download and move where successfully, null if the
     *         download couldn't be completed or the file could't be moved to the final directory.
     */
    @Override
    public String download() {
        String downloadedThumbnail = super.download();

        // The message is posted only after both the download and the move succeeded.
        if (downloadedThumbnail != null && item != null) {
            MessageBus.getInstance().post(
                new ItemPreviewDownloaderMessage((Long)item.getKey(), downloadedThumbnail,
                    sourceName));
        }

        return downloadedThumbnail;
    }

    /**
     * Get the remote url to download the item's content.
     *
     * @return the remote url or null if the message should be refreshed.
     */
    @Override
    protected String getRemoteUrl() {
        return item.getStringField(item.getFieldIndex("preview_remote_url"));
    }

    /**
     * The preview download always starts from scratch
     *
     * @return false, the preview download can't be resumed
     */
    @Override
    protected boolean isResumable(){
        // An existing temp file is never resumed; the preview is always fetched from byte 0.
        return false;
    }
    /**
     * Update the item metadata after the preview has been downloaded.
     */
    @Override
    protected void onDownloaded(String downloadedFileURI) {
        //Note: only the preview column is saved
        Record tuple = table.newRecordForKey(item.getKey());
        tuple.setStringField(item.getFieldIndex("preview_path"), "file://" + downloadedFileURI);
        MediaMetadataUtils.saveItemTuple(tuple, table, false);
    }

    @Override
    protected String getFileName() {
        return getPreviewFileName();
    }

    @Override
    protected String getTempName() {
        return getPreviewTempFileName();
    }
}

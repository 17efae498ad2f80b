package com.gallavio.client.engine;

import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

import app.mediametadata.MediaMetadataUtils;

/**
 * Handles the download of an item.
 */
public class ItemFileDownloader extends ItemDownloader {

    public ItemFileDownloader(Record item, Table table, String tempDirectory,
            String targetDirectory, MetadataRefresher metadataRefresher) {
        super(item, table, tempDirectory, targetDirectory, metadataRefresher);
    }

    /**
     * Get the remote url to download the item's content.
     *
     * @return the remote url or null if the message should be refreshed.
     */
    @Override
    protected String getRemoteUrl() {
        // A null url makes the downloader refresh the metadata and retry once.
        return item.getStringField(item.getFieldIndex("item_remote_url"));
    }

    /**
     * Update the item metadata after it has been downloaded.
     */
    @Override
    protected void onDownloaded(String path) {
        Record tuple = table.newRecordForKey(item.getKey());
        // Stores the path as a file URI and clears item_remote_dirty to 0. The indexes are read
        // from item and used on the new record.
        tuple.setStringField(item.getFieldIndex("item_path"), "file://" + path);
        tuple.setLongField(item.getFieldIndex("item_remote_dirty"), 0L);
        MediaMetadataUtils.saveItemTuple(tuple, table, false);
    }


    @Override
    protected String getFileName() {
        // The final file takes the item name. download rejects names that resolve outside the
        // target directory.
        return getItemName();
    }

    @Override
    protected String getTempName() {
        // Downloads are resumable by default, so a partial file with this name is continued.
        return getTempFileName();
    }

}

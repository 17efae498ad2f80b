/*
 * Downloader for items whose content is fetched from a remote URL, using the item's name as the
 * file name.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

public class RemoteUrlItem extends ItemDownloader {

    public RemoteUrlItem(Record item, Table table, String mountPoint, String tmpDir, MetadataRefresher metadataRefresher) {
        super(item, table, mountPoint, tmpDir, metadataRefresher);
    }

    @Override
    protected String getRemoteUrl() {
        // When the refresher's view of the item is transcoding, its playback URL is used;
        // otherwise, including when the view is null, the stored "item_remote_url" column is used.
        PlaybackInfo view = metadataRefresher.createView(item);
        if (view != null && view.isTranscoding()) {
            return view.getPlaybackUrl();
        } else {
            return item.getString(item.getColumnIndex("item_remote_url"));
        }
    }

    @Override
    protected void onDownloaded(String localPath) {
    }

    @Override
    protected String getFileName() {
        return getItemName();
    }

    @Override
    protected String getTempName() {
        return getTempFileName();
    }

}

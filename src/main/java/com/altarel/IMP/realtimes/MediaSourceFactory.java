package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

import app.media4.MediaDownloadTask;
import app.media4.FileDownloadTask;

public class MediaSourceFactory {
    /**
     * mediaItem must not be null. External URLs are wrapped in a download task. Photos get no
     * duration in either branch. Plain URLs download straight to artworkUrl; the size estimate
     * passed as duration only matters to the external provider's ranged fetch.
     */
    protected static FileDownloadTask createMediaSource(MediaItem mediaItem, URL url, URL artworkUrl, long duration,
                                                          ExternalMediaQualityOptions qualityOptions) {
        if (MediaDownloadTask.isExternalUrl(url)) {
            if (mediaItem.isPhoto()) {
                return new MediaDownloadTask(url, artworkUrl, qualityOptions);
            } else {
                return new MediaDownloadTask(url, artworkUrl, duration, qualityOptions);
            }
        } else {
            if (mediaItem.isPhoto()) {
                return new FileDownloadTask(url, artworkUrl);
            } else {
                return new FileDownloadTask(url, artworkUrl);
            }
        }
    }
}

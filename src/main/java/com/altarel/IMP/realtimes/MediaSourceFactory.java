package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

import app.media4.MediaDownloadTask;
import media.MediaSource;

public class MediaSourceFactory {
    /**
     * mediaItem must not be null. External URLs are wrapped in a download task. Photos get no
     * duration in either branch.
     */
    protected static MediaSource createMediaSource(MediaItem mediaItem, URL url, URL artworkUrl, long duration,
                                                          ExternalMediaQualityOptions qualityOptions) {
        if (MediaDownloadTask.isExternalUrl(url)) {
            if (mediaItem.isPhoto()) {
                return new MediaDownloadTask(url, artworkUrl, qualityOptions);
            } else {
                return new MediaDownloadTask(url, artworkUrl, duration, qualityOptions);
            }
        } else {
            if (mediaItem.isPhoto()) {
                return new MediaSource(url, artworkUrl);
            } else {
                return new MediaSource(url, artworkUrl, duration);
            }
        }
    }
}

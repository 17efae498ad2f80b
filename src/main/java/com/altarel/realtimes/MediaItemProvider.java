package com.altarel.realtimes;

/**
 * The SDK host's media for building stories, read as a cursor in time order.
 */
public interface MediaItemProvider {
    boolean moveToFirst();

    boolean moveToNext();

    MediaItem getMediaItem();
}

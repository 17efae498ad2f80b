package com.altarel.realtimes.aistories;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * The host's service that tells what a picture shows, used to give stories titles and templates.
 */
public interface TagsProvider {
    boolean isTaggingAvailable();

    /**
     * How many pictures of one story may be sent to the service.
     */
    int getMaxTaggingServiceRequestsPerStory();

    List<Tag> getTags(MediaItem mediaItem);
}

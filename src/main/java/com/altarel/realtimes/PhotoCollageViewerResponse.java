/*
 * Turns the collage editor's result intent into the SDK's media items for the host.
 */
package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * What the collage editor hands back: the collage pictures the user saved.
 */
public class PhotoCollageViewerResponse {
    private final List<MediaItem> savedCollagePhotoItems = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PhotoCollageViewerResponse(Intent data) {
        // A null intent or a missing "SavedPhotos" extra leaves the list empty; each saved proxy
        // becomes a MediaItem, in the extra's order.
        ArrayList<MediaItemProxy> photos = data != null ? (ArrayList<MediaItemProxy>) data.getSerializableExtra("SavedPhotos") : null;
        if (photos != null) {
            for (MediaItemProxy proxy : photos) {
                savedCollagePhotoItems.add(MediaItem.fromProxy(proxy));
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MediaItem> getSavedCollagePhotoItems() {
        return savedCollagePhotoItems;
    }
}

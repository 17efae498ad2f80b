/*
 * Receives the result of a media item's on-device photo lookup and hands it, with the size and
 * item captured at construction, to an ArtworkResultTask posted on the renderer's handler.
 */
package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;

class ArtworkListener implements MediaItem.ResultCallback {
    final StickeredPhotoRenderer renderer;
    final int width;
    final int height;
    final MediaItem item;

    ArtworkListener(StickeredPhotoRenderer renderer, int width, int height, MediaItem item) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem mediaItem, MediaItem.ItemResult result, Exception error) {
        // The mediaItem argument is ignored; the task uses the item captured here.
        this.renderer.handler.post(new ArtworkResultTask(this, error, result));
    }
}

package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Receives where the stickered photo can be read and goes on loading it on the view's thread.
 */
class ArtworkResultCallback implements MediaItem.ResultCallback {
    final StickeredPhotoCellView cellView;
    final int width;
    final int height;
    final MediaItem item;

    ArtworkResultCallback(StickeredPhotoCellView cellView, int width, int height, MediaItem item) {
        this.cellView = cellView;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem mediaItem, MediaItem.ItemResult result, Exception ex) {
        cellView.post(new LoadResultRunnable(this, ex, result));
    }
}

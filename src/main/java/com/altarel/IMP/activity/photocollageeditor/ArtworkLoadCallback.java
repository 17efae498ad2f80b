package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Receives where a cell's photo can be read and goes on loading it on the cell's thread.
 */
class ArtworkLoadCallback implements MediaItem.ResultCallback {
    final PhotoCollageCellView cellView;
    final int width;
    final int height;
    final MediaItem item;

    ArtworkLoadCallback(PhotoCollageCellView cellView, int width, int height, MediaItem item) {
        this.cellView = cellView;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem mediaItem, MediaItem.ItemResult result, Exception ex) {
        cellView.post(new ArtworkResultRunnable(this, ex, result));
    }
}

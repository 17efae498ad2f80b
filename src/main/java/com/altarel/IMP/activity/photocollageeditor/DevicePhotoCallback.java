package com.altarel.IMP.activity.photocollageeditor;

import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Receives where a collage cell's photo can be read while the collage is rendered, and goes on on
 * the main thread.
 */
class DevicePhotoCallback implements MediaItem.ResultCallback {
    final PhotoCollageRenderer renderer;
    final int cellIndex;
    final int width;
    final int height;
    final MediaItem item;

    DevicePhotoCallback(PhotoCollageRenderer renderer, int cellIndex, int width, int height, MediaItem item) {
        this.renderer = renderer;
        this.cellIndex = cellIndex;
        this.width = width;
        this.height = height;
        this.item = item;
    }

    @Override
    public void onResult(MediaItem mediaItem, MediaItem.ItemResult result, Exception ex) {
        new Handler(Looper.getMainLooper()).post(new RetryLoadTask(this, ex, result));
    }
}

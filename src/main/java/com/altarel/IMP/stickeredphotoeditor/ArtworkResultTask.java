/*
 * Runs on the renderer's handler thread once an on-device photo lookup returns, and picks the next
 * render step. A cancelled render is finished at once, a failed lookup falls back to loadArtwork,
 * and a success downloads the returned URL with fixed request options.
 */
package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import app.media4.ImageRequestOptions;

class ArtworkResultTask implements Runnable {
    final ArtworkListener listener;
    final Exception error;
    final MediaItem.ItemResult result;

    ArtworkResultTask(ArtworkListener listener, Exception error, MediaItem.ItemResult result) {
        this.listener = listener;
        this.error = error;
        this.result = result;
    }

    @Override
    public void run() {
        // Cancellation is checked before the error and result, so a cancelled render never starts
        // another download.
        if (this.listener.renderer.isCancelled()) {
            this.listener.renderer.finishRender();
        } else if (this.error != null) {
            // Fall back to the item's artwork when the on-device photo could not be resolved.
            this.listener.renderer.loadArtwork(this.listener.item, this.listener.width, this.listener.height);
        } else {
            // The result is only read here, where error is null.
            URL url = this.result.getUrl();
            ImageRequestOptions options = new ImageRequestOptions();
            options.setQuality(4);
            options.setOrientation(1);
            options.setSampleSize(0);
            options.setCacheEnabled(false);
            options.setKeepAspect(true);
            this.listener.renderer.downloadArtwork(url, this.listener.width, this.listener.height, options);
        }
    }
}

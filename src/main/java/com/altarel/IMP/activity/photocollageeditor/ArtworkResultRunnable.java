/*
 * Starts the image load for a cell view once a media item's photo lookup finishes. With no error
 * it requests the item's photo URL through ImageManager; with an error it loads the item's artwork
 * directly.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import app.media4.ImageRequestOptions;

class ArtworkResultRunnable implements Runnable
{
    private final Exception error;
    private final MediaItem.ItemResult result;
    private final ArtworkLoadCallback callback;

    ArtworkResultRunnable(ArtworkLoadCallback callback, Exception error, MediaItem.ItemResult result)
    {
        this.callback = callback;
        this.error = error;
        this.result = result;
    }

    @Override
    public void run()
    {
        if (error == null) {
            URL purl = result.getUrl();

            // Load the photo from the URL supplied by the media item.
            ImageRequestOptions options = new ImageRequestOptions();
            options.setQuality(4);
            options.setOrientation(1);
            options.setSampleSize(0);
            options.setCacheEnabled(false);
            options.setKeepAspect(true);

            // Set before loading so that, if this URL load fails, imageRequestDidComplete retries
            // with loadImageDirect rather than clearing the image.
            callback.cellView.useFallback = true;

            ImageManager imgMgr = ImageManager.getInstance();
            // Storing the request stops loadArtwork from starting another while it is outstanding,
            // and lets cancelImageLoad and releaseImage reach it.
            callback.cellView.imageRequest = imgMgr
                    .load(purl, callback.width, callback.height, 2, options, callback.cellView);
        }
        else {
            // Fall back to loading the item's artwork directly.
            callback.cellView.loadImageDirect(callback.item, callback.width, callback.height);
        }
    }
}

/*
 * Delivers a media-item lookup result to a cell view and starts the matching artwork load. On
 * error it calls the view's loadArtwork with the stored item and size. Otherwise it asks
 * ImageManager for the result's URL at that size, with the view as listener.
 */
package com.altarel.IMP.stickeredphotoeditor;

import app.media4.ImageRequestOptions;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

class LoadResultRunnable implements Runnable {
	
	final ArtworkResultCallback callback;
	final Exception error;
	final MediaItem.ItemResult result;
	
	LoadResultRunnable(ArtworkResultCallback callback, Exception error, MediaItem.ItemResult result) {
		this.callback = callback;
		this.error = error;
		this.result = result;
	}
	
	@Override
	public void run() {
		if (this.error != null) {
			this.callback.cellView.loadArtwork(this.callback.item, this.callback.width, this.callback.height);
		} else {
			URL artworkURL = this.result.getUrl();
			
			ImageRequestOptions imageRequestOptions = new ImageRequestOptions();
			imageRequestOptions.setQuality(4);
			imageRequestOptions.setOrientation(1);
			imageRequestOptions.setSampleSize(0);
			imageRequestOptions.setCacheEnabled(false);
			imageRequestOptions.setKeepAspect(true);
			
			// Set before the request so that, if it fails, imageRequestDidComplete retries through
			// loadArtwork instead of clearing the image.
			this.callback.cellView.fallbackLoad = true;
			this.callback.cellView.loadRequest = ImageManager.getInstance().load(artworkURL, this.callback.width, this.callback.height, 1, imageRequestOptions, this.callback.cellView);
		}
	}
	
}

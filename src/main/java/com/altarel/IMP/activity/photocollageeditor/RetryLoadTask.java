/*
 * Continues a cell's load after its device photo lookup. A cancelled render is finished, a lookup
 * without error requests the image at the returned URL, and a failed lookup falls back to the
 * artwork.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import app.media4.ImageRequestOptions;

class RetryLoadTask implements Runnable
{
	final DevicePhotoCallback owner;
	final Exception error;
	final MediaItem.ItemResult result;


	RetryLoadTask(DevicePhotoCallback owner, Exception error, MediaItem.ItemResult result)
	{
		this.owner = owner;
		this.error = error;
		this.result = result;
	}

	@Override
	public void run()
	{
		// Cancellation is checked first, so no new request is issued for a render that was
		// cancelled while the lookup ran.
		if (owner.renderer.isCancelled())
		{
			owner.renderer.finish();
		}
		else if (error == null)
		{
			final URL url = result.getUrl();
			final ImageRequestOptions options = new ImageRequestOptions();
			options.setQuality(4);
			options.setOrientation(1);
			options.setSampleSize(0);
			options.setCacheEnabled(false);
			options.setKeepAspect(true);

			owner.renderer.requestImage(owner.cellIndex, url, owner.width, owner.height, options);
		}
		else
		{
			owner.renderer.loadArtwork(owner.cellIndex, owner.item, owner.width, owner.height);
		}
	}
}

/*
 * Runs one finished image request on the renderer's handler thread: it clears that cell's
 * pending-request slot, then passes the image or error to the renderer.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.DecodedImage;

class DeliverImageTask implements Runnable
{
	final ImageRequestCallback callback;
	final DecodedImage image;
	final Throwable error;

	DeliverImageTask(ImageRequestCallback callback, DecodedImage image, Throwable error)
	{
		this.callback = callback;
		this.image = image;
		this.error = error;
	}

	@Override
	public void run()
	{
		callback.renderer.pendingRequests[callback.cellIndex] = null;
		callback.renderer.onCellLoaded(callback.cellIndex, image, error);
	}
}

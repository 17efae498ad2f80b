/*
 * Receives the result of one cell's image request and posts it to the renderer's handler as a
 * DeliverImageTask, so the cell is drawn on that handler's thread and not on the loader's.
 */
package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageRequest;

import app.media4.ImageRequestListener;

class ImageRequestCallback implements ImageRequestListener
{
	final PhotoCollageRenderer renderer;
	/**
	 * Index into the renderer's cell arrays; it selects both the slot that is cleared and the cell
	 * that is drawn.
	 */
	final int cellIndex;

	ImageRequestCallback(PhotoCollageRenderer renderer, int cellIndex)
	{
		this.renderer = renderer;
		this.cellIndex = cellIndex;
	}

	@Override
	public void imageRequestDidComplete(ImageRequest r, DecodedImage image, Throwable error)
	{
		// Deliver the result on the renderer's handler thread.
		renderer.handler.post(new DeliverImageTask(this, image, error));
	}
}

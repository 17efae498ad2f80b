/*
 * Worker step of a preview load: stops a non-stopped player, waits up to 500 ms, and posts
 * ResolveTask to the controller's handler only if it stopped and the player is present and not
 * abandoned.
 */
package com.altarel.editor;

import com.altarel.IMP.medialibrary.MediaItem;

class PreviewLoadTask implements Runnable {

    final MediaItem item;
    final FeaturedTracksController outer;

    PreviewLoadTask(FeaturedTracksController outer, MediaItem item) {
		this.outer = outer;
		this.item = item;
    }

	@Override
	public void run() {
		boolean stopped = true;

		if (outer.previewPlayer != null && !outer.previewPlayer.isStopped()) {
			outer.previewPlayer.stop();
			stopped = outer.previewPlayer.awaitStopped(500L);
		}

		if (stopped && outer.handler != null && outer.previewPlayer != null
		        && !outer.previewPlayer.hasAbandonRequest()) {
			outer.handler.post(new ResolveTask(this));
		}
	}
}

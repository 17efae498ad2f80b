/*
 * Picture variant of the item screen controller: zooming is allowed, the info and play controls do
 * nothing, and playback updates go to an empty handler.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;

public class OpenPictureScreenController extends OpenItemScreenController {

    @Override
    protected void showItemInfo(Record record) {
        // not applicable
    }

    @Override
    protected void showPlayControl2(int action) {
        // not applicable
    }

    @Override
    protected boolean isZoomable() {
        return true;
    }

    @Override
    protected void updatePlaybackView(Playback.Position position) {
        applyPlaybackState(position, true);
    }

    private void applyPlaybackState(Playback.Position position, boolean isPlaying) {
    }

    /**
     * Completion is only logged as an error, because this controller offers no playback.
     */
    @Override
    public void onCompleted() {
        Logger.errorWith("OpenPictureScreenController", "PLAY should not be available for this controller");
    }
}

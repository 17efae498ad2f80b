/*
 * A remote-play controller that reports its items as not zoomable. It leaves the playback-view,
 * item-info, release and remote-playback hooks empty. It shows the play control on the current
 * screen, and shows the unplayable hint wherever the control would be hidden.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.OpenItemScreen;

/**
 * Controller for opened items without zoom or remote playback
 */
public class PlaybackItemController extends BaseRemotePlayController {

    @Override
    protected boolean isZoomable() {
        return false;
    }

    @Override
    protected void updatePlaybackView(Playback.Position position) {

    }

    @Override
    protected void showItemInfo(Record record) {

    }

    public void release() {

    }

    @Override
    protected void showPlayControl2(int reason) {
        // The screen is read once into a local, so the null check and the call use the same
        // reference.
        OpenItemScreen screen = this.screen;
        if (screen != null) {
            // Passes the fixed value 1 and ignores the reason it was given.
            screen.showPlayControl(this, 1);
        }
    }

    @Override
    protected void hidePlayControl2() {
        this.showUnplayableHint();
    }

    @Override
    protected void startRemotePlayback() {

    }
}

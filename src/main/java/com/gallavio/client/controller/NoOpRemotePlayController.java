package com.gallavio.client.controller;

import com.gallavio.client.storage.Record;

/**
 * Playback without remote play. Every hook is empty and zoom is off. Because onCompleted is
 * overridden, the base toggle never runs.
 */
public class NoOpRemotePlayController extends BaseRemotePlayController {

    @Override
    protected boolean isZoomable() {
        return false;
    }

    @Override
    protected void updatePlaybackView(Playback.Position position) {

    }

    @Override
    protected void showItemInfo(Record item) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    protected void startRemotePlayback() {

    }
}

/*
 * Extends face detection for a shared item so that, once detection has run, the item is sent to a
 * cast device: loaded into the current session if one is connected, otherwise played.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.dialog.PlatformLocator;
import app.mediametadata.MediaMetadataUtils;
import previewer.ChangeItem;
import app.plugins.SyncSource;
import com.gallavio.client.storage.Record;

public class CastPlaybackItem extends FaceDetectionShareController {
    
    public CastPlaybackItem(Activity act, ChangeItem share, SyncSource source, Long sortKey) {
        super(act, share, source, sortKey);
    }

    private void sendToCast() {
        // Items from the source with id 1024 are never cast.
        if (getSourceRepository().getId() == 1024) {
            return;
        }
        Cast cast = PlatformLocator.getCast();
        // The metadata record is looked up by item id in the source's table on each call.
        Record metadata = MediaMetadataUtils.findItemByKey(getItemId(), getSourceRepository().getTable());

        if (cast.isConnected()) {
            cast.loadItem(getSourceRepository(), metadata);
            return;
        }

        cast.playItem(getSourceRepository(), metadata);
    }

    @Override
    public void detectFaces() {
        super.detectFaces();
        sendToCast();
    }

}

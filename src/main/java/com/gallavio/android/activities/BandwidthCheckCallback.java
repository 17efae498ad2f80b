package com.gallavio.android.activities;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;

/**
 * Callback passed to the {@link BandwidthSaverController} with the size of the item to play
 */
class BandwidthCheckCallback implements BandwidthSaverController.TransferCallback {
    /**
     * Set once at construction and read by BandwidthSaverThread.
     */
    final VideoSourceHolderFragment fragment;
    final ItemPlayer player;
    final ItemLocation itemLocation;
    final long size;

    BandwidthCheckCallback(
            VideoSourceHolderFragment fragment,
            ItemPlayer player,
            ItemLocation itemLocation,
            long size) {
        this.fragment = fragment;
        this.player = player;
        this.itemLocation = itemLocation;
        this.size = size;
    }

    /**
     * For example, a size of 5000 against 4000 gives true, and equal values give false.
     */
    @Override
    public boolean allowBytes(long l) {
        // True when the item size exceeds the given byte count
        return size > l;
    }

    /**
     * The result value is never read: playback continues either way.
     */
    @Override
    public void setResult(boolean result) {
        // The playback continues in a new thread
        new BandwidthSaverThread(BandwidthCheckCallback.this).start();
    }
}

package com.gallavio.android.activities;

/**
 * Thread that runs the callback method of the {@link BandwidthCheckCallback}
 */
class BandwidthSaverThread extends Thread {

    final BandwidthCheckCallback callback;

    BandwidthSaverThread(BandwidthCheckCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * Runs continuePlayback with the callback's captured fields on this thread, not the caller's.
     */
    @Override
    public void run() {
        // Continue playback with the results of the bandwidth check
        VideoSourceHolderFragment.continuePlayback(callback.fragment, callback.player, callback.itemLocation);
    }
}

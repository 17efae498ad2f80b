/*
 * Seeks the track only when the user lets go of the seek bar, sending the thumb position to the
 * screen's player controller and ignoring every change during the drag.
 */
package com.gallavio.android.activities;

import android.widget.SeekBar;

class TrackSeekListener implements SeekBar.OnSeekBarChangeListener {
        final AndroidOpenTrackScreen screen;

        TrackSeekListener(AndroidOpenTrackScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // progress is ignored
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress is in the duration units set by updateTrackProgress.
            AndroidOpenTrackScreen.getPlayerControl(screen).seekTrack(seekBar.getProgress());
        }
}

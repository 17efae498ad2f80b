/*
 * Tints the colour indicator layer in the track preview's background. setColorAsImage creates it
 * with the screen and a colour, and it runs on the UI thread as the screen's ImageLoadTask.
 */
package com.gallavio.android.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.ethiotelecom.androidsync.R;

class ColorIndicatorTask extends AndroidOpenItemScreen.ImageLoadTask {
    final AndroidOpenTrackScreen screen;
    final int color;

    ColorIndicatorTask(AndroidOpenTrackScreen screen, int color) {
        // ImageLoadTask is an inner class of AndroidOpenItemScreen, so it needs the screen as its
        // enclosing instance through this qualified super call.
        screen.super();
        this.screen = screen;
        this.color = color;
    }

        /**
         * Tints the audio color indicator of the preview with the given color.
         *
         */
        @Override
        protected void loadImage() throws OutOfMemoryError {

            LayerDrawable layerDrawable = (LayerDrawable) screen.getImagePreview().getBackground();
            Drawable indicator = layerDrawable.findDrawableByLayerId(R.id.audio_color_indicator);
            // SRC_IN keeps the indicator's shape and replaces its pixels with the colour; a
            // background that is not a LayerDrawable, or has no such layer, makes this fail.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
}

package com.gallavio.client.controller;

import views.LabelCollectionView;

/**
 * A screen that takes a PlaybackListener and can later be destroyed.
 */
public interface PlaybackScreen {
    void attachPlayback(final LabelCollectionView playback);

    void destroy();
}

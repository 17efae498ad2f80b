package com.gallavio.client.controller;

import com.gallavio.client.controller.PlaybackListener;

/**
 * A screen that takes a PlaybackListener and can later be destroyed.
 */
public interface PlaybackScreen {
    void attachPlayback(final PlaybackListener playback);

    void destroy();
}

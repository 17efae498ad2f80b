/*
 * Screen that receives a playback collection view and can be destroyed.
 */
package com.gallavio.client.controller;

import screenmanager.CollectionView;

public interface PlaybackScreen {
    void attachPlayback(final CollectionView playback);

    void destroy();
}

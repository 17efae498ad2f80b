/*
 * Callback interface that receives a Playback object through onPlayback.
 */
package com.gallavio.client.controller;

public interface PlaybackListener {
    void onPlayback(Playback playback);
}

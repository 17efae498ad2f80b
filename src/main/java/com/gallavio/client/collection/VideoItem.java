/*
 * Video item contract that adds duration, playback details and a playability check.
 */
package com.gallavio.client.collection;

public interface VideoItem extends CollectionItem {

    int getDuration();

    String getPlaybackUrl();

    String getTranscodingStatus();

    String getPlaybackContentType();

    boolean isPlayable();
}

/*
 * Collection item contract that adds album, artist and title accessors for audio.
 */
package com.gallavio.client.collection;

public interface AudioCollectionItem extends CollectionItem {

    String getAlbum();

    String getArtist();

    String getTitle();
}

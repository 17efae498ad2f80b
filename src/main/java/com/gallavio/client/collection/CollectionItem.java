/*
 * Read-only contract for a media item: its media type, URL, name, size, user id, and creation and
 * modification times.
 */
package com.gallavio.client.collection;

/**
 * A generic item
 */
public interface CollectionItem {
    String getMediaType();

    String getUrl();

    String getName();

    long getSize();

    String getUserId();

    long getCreationDate();

    long getModificationDate();
}

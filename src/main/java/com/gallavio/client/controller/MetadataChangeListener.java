/*
 * Single-method callback invoked when item metadata changes.
 */
package com.gallavio.client.controller;

public interface MetadataChangeListener {
    void metadataChanged();
}

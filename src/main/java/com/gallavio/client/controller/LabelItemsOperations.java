package com.gallavio.client.controller;

import app.plugins.SyncSource;

import java.util.List;

/**
 * Actions applied to lists of item ids.
 */
public interface LabelItemsOperations {

    public void applyToItems(List<Long> images, SyncSource syncSource);

    public void removeItems(List<Long> images);

    public void markItems(List<Long> images);

}

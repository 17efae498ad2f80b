/*
 * Declares the label operations a caller hands off: deleting labels by id, deleting or leaving one
 * label, saving its changes, and adding or removing items by id or by string, the last four with a
 * source.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

import app.plugins.SyncSource;

/**
 * Label changes that the platform carries out in the background (PlatformLocator.getSyncService).
 */
public interface LabelActionListener3 {

    void deleteLabelsByIds(List<Long> labelIds);

    void removeStringItems(List<String> itemsToRemove, Label label, SyncSource source);

    void removeItemFromLabel(Long itemIdToBeSet, Label label, SyncSource source);

    void saveLabelChanges(Label label, SyncSource source);

    void deleteLabel(Label label);

    void addItemsToLabelFromList(List<Long> itemsToAdd, Label label, SyncSource source);

    void leaveLabel(Label label);
}

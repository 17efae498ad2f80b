/*
 * Declares label mutations for a sync backend: adding and removing items by id or guid, renaming,
 * deleting, and unsharing one label or a list of label ids, scoped by SyncSource where items are
 * involved.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

import app.plugins.SyncSource;

public interface LabelOperations {
    void unshareLabels(List<Long> labelIds);

    void removeItemsFromLabel(List<String> itemGuids, Label label, SyncSource sourcePlugin);

    void addItemToLabel(Long itemId, Label label, SyncSource sourcePlugin);

    void renameLabel(Label label, SyncSource sourcePlugin);

    void deleteLabel(Label label);

    void addItemsToLabel(List<Long> itemIds, Label label, SyncSource sourcePlugin);

    void unshareLabel(Label label);
}

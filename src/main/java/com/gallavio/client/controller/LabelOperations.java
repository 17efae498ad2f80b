package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

import plugins.SourcePlugin;

/**
 * Label changes called from the controllers, obtained through PlatformFactory or injected.
 */
public interface LabelOperations {
    void unshareLabels(List<Long> labelIds);

    void removeItemsFromLabel(List<String> itemGuids, Label label, SourcePlugin sourcePlugin);

    void addItemToLabel(Long itemId, Label label, SourcePlugin sourcePlugin);

    void renameLabel(Label label, SourcePlugin sourcePlugin);

    void deleteLabel(Label label);

    void addItemsToLabel(List<Long> itemIds, Label label, SourcePlugin sourcePlugin);

    void unshareLabel(Label label);
}

package com.gallavio.client.controller;

import java.util.List;

/**
 * Bulk selection and removal arrive as position lists, single clicks as one position.
 */
public interface ItemSelectionCallback {
    void onItemsSelected(List<Integer> positions);
    void onItemClicked(Integer position);
    void onItemsRemoved(List<Integer> positions);
    void onSelectionCleared();

    void scheduleRefresh(List<Integer> pluginIds);

    void resetCache(int pluginId);

    void saveActiveIds(List<Integer> pluginIds);
}

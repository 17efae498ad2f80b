/*
 * Callback contract with two groups: selection events addressed by list positions, and refresh,
 * cache, import, deletion and flag commands keyed by plugin ids.
 */
package com.gallavio.client.controller;

import java.util.List;

public interface ItemSelectionCallback {
    void onItemsSelected(List<Integer> positions);
    void onItemClicked(Integer position);
    void onItemsRemoved(List<Integer> positions);
    void onSelectionCleared();

    void scheduleRefresh(List<Integer> pluginIds);

    void resetCache(int pluginId);

    void saveActiveIds(List<Integer> pluginIds);

    void update(List<Integer> pluginIds);

    void start();

    void setPendingDeletions(List<Integer> pluginIds);

    void markImported(List<Integer> pluginIds);

    void setFlag(int pluginId);
}

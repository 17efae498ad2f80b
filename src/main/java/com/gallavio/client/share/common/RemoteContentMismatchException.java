package com.gallavio.client.share.common;

import java.util.List;

/**
 * Thrown when some of the items to share have no remote copy yet: carries the plugin that holds
 * them and the item ids, so that they can be scheduled for upload.
 */
public class RemoteContentMismatchException extends Exception {

    private final int refreshablePluginId;
    private final List<Long> localItemIds;
    private final List<String> remoteIds;

    public RemoteContentMismatchException(int refreshablePluginId, List<Long> localItemIds, List<String> remoteIds) {
        this.refreshablePluginId = refreshablePluginId;
        this.localItemIds = localItemIds;
        this.remoteIds = remoteIds;
    }

    public int getRefreshablePluginId() {
        return refreshablePluginId;
    }

    public List<Long> getLocalItemIds() {
        return localItemIds;
    }

    /** Items without a remote id; when every item has one, none has finished uploading. */
    public int getLocalItemsCount() {
        int missing = localItemIds.size() - remoteIds.size();
        return missing > 0 ? missing : localItemIds.size();
    }
}

/*
 * Builds media items purely from the remote store. It resolves a label or a list of ids to item
 * guids and sends them in one curation request, converting each returned JSON object with
 * MediaItemFactory.
 */
package app.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

import store.RemoteMediaStore;

import json.JsonArray;

import java.util.Optional;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SyncSource;

public class RemoteMediaItemSource implements MediaItemSource {
    private final RemoteMediaStore remoteSource;

    public RemoteMediaItemSource(RemoteMediaStore source) {
        remoteSource = source;
    }

    /**
     * Returns null, not an empty list, when the remote store returns null. Items the factory
     * rejects are dropped silently.
     */
    private List<MediaItem> fetchRemoteItems(List<String> guids, String dotId) {
        JsonArray remoteItems = remoteSource.fetchCurationJson(guids, dotId);
        if (remoteItems != null) {
            List<MediaItem> result = new ArrayList<>();

            for (int i = 0; i < remoteItems.length(); i++) {
                Optional<MediaItem> itemOp = MediaItemFactory.createFromRemoteJson(remoteItems.optObject(i));
                if (itemOp.isPresent()) {
                    result.add(itemOp.get());
                }
            }

            return result;
        }
        return null;
    }

    @Override
    public List<MediaItem> getMediaItemsByLabel(Label label) {
        // Label guids come from the shared controller's label storage. The label's own guid is
        // always sent with the request, whether or not the label is collaborative.
        List<String> guids = Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(label.getId());
        String guid = label.getGuid();
        return fetchRemoteItems(guids, guid);
    }

    @Override
    public List<MediaItem> getMediaItemsByIds(List<Long> ids, SyncSource origin) {
        List<String> guids = MediaMetadataUtils.getGuidsByIds(ids, origin.getTable());
        // Ids are mapped to guids through the origin's table, and no label guid accompanies the
        // request.
        return fetchRemoteItems(guids, null);
    }
}

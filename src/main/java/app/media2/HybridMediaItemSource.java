/*
 * Builds media items for a label or a set of ids by trying the local store first and falling back
 * to the remote store for the rest. Each local record that MediaItemFactory cannot turn into an
 * item adds its guid to one batched remote curation request. The remote JSON results are converted
 * and appended after the local items, so results list local items first, then remote ones.
 */
package app.media2;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

import store.LocalMediaStore;
import store.RemoteMediaStore;

import json.JsonArray;

import java.util.Optional;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SyncSource;

public class HybridMediaItemSource implements MediaItemSource {
    private final LocalMediaStore localSource;
    private final RemoteMediaStore remoteSource;

    public HybridMediaItemSource(LocalMediaStore localSource, RemoteMediaStore remoteSource) {
        this.localSource = localSource;
        this.remoteSource = remoteSource;
    }

    @Override
    public List<MediaItem> getMediaItemsByLabel(Label label) {
        // A null cursor makes the method return null rather than an empty list, so callers must
        // tell "no cursor" apart from "no items".
        Cursor2 localCursor = localSource.getCursor(label);
        if (localCursor != null) {
            List<MediaItem> result = new ArrayList<>();
            List<String> guidsToFindRemotely = new ArrayList<>();

            try {
                while (localCursor.hasMoreElements()) {
                    Record record = localCursor.nextElement();
                    Optional<MediaItem> opItem = MediaItemFactory.createFromLocalItem(record);

                    if (opItem.isPresent()) {
                        result.add(opItem.get());
                    } else {
                        guidsToFindRemotely.add(MediaMetadataUtils.getGuid(record));
                    }
                }

                if (!guidsToFindRemotely.isEmpty()) {
                    // Only collaborative labels send their guid with the remote request; for any
                    // other label, null is passed.
                    String dotId = (label.isCollaborative() ? label.getGuid() : null);
                    JsonArray curatedItems = remoteSource.fetchCurationJson(guidsToFindRemotely, dotId);
                    // A null response from the remote store leaves just the local items in the
                    // result. Remote entries the factory rejects are dropped silently.
                    if (curatedItems != null) {
                        for (int i = 0; i < curatedItems.length(); i++) {
                            Optional<MediaItem> itemOp = MediaItemFactory.createFromRemoteJson(curatedItems.optObject(i));
                            if (itemOp.isPresent()) {
                                result.add(itemOp.get());
                            }
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even when the remote fetch or an item
                // conversion throws.
                localCursor.close();
            }
            return result;
        }
        return null;
    }

    @Override
    public List<MediaItem> getMediaItemsByIds(List<Long> ids, SyncSource origin) {
        List<MediaItem> result = new ArrayList<>();
        List<String> guidsToFindRemotely = new ArrayList<>();

        for (Long id: ids) {
            // Each id is looked up individually in the given origin. Unlike the label path, no
            // label guid is sent with the remote request.
            Record localRecord = localSource.getRecord(id, origin);
            Optional<MediaItem> mediaItemOp = MediaItemFactory.createFromLocalItem(localRecord);
            if (mediaItemOp.isPresent()) {
                result.add(mediaItemOp.get());
            } else {
                guidsToFindRemotely.add(MediaMetadataUtils.getGuid(localRecord));
            }
        }

        if (!guidsToFindRemotely.isEmpty()) {
            JsonArray curatedItems = remoteSource.fetchCurationJson(guidsToFindRemotely, null);
            if (curatedItems != null) {
                for (int i = 0; i < curatedItems.length(); i++) {
                    Optional<MediaItem> itemOp = MediaItemFactory.createFromRemoteJson(curatedItems.optObject(i));
                    if (itemOp.isPresent()) {
                        result.add(itemOp.get());
                    }
                }
            }
        }

        return result;
    }
}

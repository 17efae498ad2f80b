/*
 * Retrieves family media items from the remote service through GenericMediaRemoteItemsRetriever,
 * passing "family" as the source name and type. getItemIds lists the item fields to ask for in
 * each request.
 */
package app.family;

import androidx.annotation.NonNull;

import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FamilySyncSource extends GenericMediaRemoteItemsRetriever {

    public FamilySyncSource(SapiSyncSettings sapi, Vector<String> items, List<String> thumbnailIds) {
        super(sapi, "family", null, "family", items, thumbnailIds);
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls.
     */
    @Override
    @NonNull
    public List<String> getItemIds() {
        List<String> ids = new ArrayList<>();
        ids.add("name");
        ids.add("url");
        ids.add("creationdate");
        ids.add("modificationdate");
        ids.add("postingdate");
        ids.add("size");
        ids.add("exif");
        ids.add("playbackurl");
        ids.add("etag");
        ids.add("thumbnails");
        ids.add("videometadata");
        ids.add("audiometadata");
        ids.add("origin");
        return ids;
    }

}

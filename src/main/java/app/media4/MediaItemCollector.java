package app.media4;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Handles the collection of items from a source.
 * This class abstracts the execution of the item fetching operation.
 */
public class MediaItemCollector {
    public interface ItemsCallback {
        void onItemsReady(List<MediaItem> items, long totalSize);
    }

    public void collectItems(ItemsCallback callback) {
        ArrayList<MediaItem> items = new ArrayList<>();
        // This executor runs each command immediately on the calling thread rather than handing it
        // to another thread.
        Executor executor = new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                command.run();
            }
        };
        AudioTrackFetcher fetcher = new AudioTrackFetcher(executor);
        long totalSize = fetcher.fetchTracks(items);
        // The callback runs on the caller's thread, after fetchTracks has returned the total size.
        callback.onItemsReady(items, totalSize);
    }
}

/*
 * Selects media items that cannot be played back: those with no asset URI, and videos whose
 * duration is zero or negative.
 */
package app.media2;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public class MediaItemFilter {
    private static boolean hasNoAssetUri(MediaItem item) {
        return item.getAssetUri() == null;
    }

    private static boolean isVideoWithoutDuration(MediaItem item) {
        return MediaType.VIDEO.equals(item.getMediaType()) && item.getDuration() <= 0L;
    }

    private static boolean isInvalidItem(MediaItem item) {
        return hasNoAssetUri(item) || isVideoWithoutDuration(item);
    }

    // Returns the items lacking an asset URI or, for videos, a positive duration.
    public static List<MediaItem> filterInvalidItems(List<MediaItem> items) {

        // The Observable has no scheduler, so blockingGet runs the filter on the calling thread
        // and returns the matches in input order.
        return Observable.fromIterable(items)
                .filter(MediaItemFilter::isInvalidItem)
                .toList()
                .blockingGet();
    }
}

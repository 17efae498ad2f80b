package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Iterator;
import java.util.List;

/**
 * Orders photos for a story: the ones worth showing first, those below the quality threshold as
 * fallback, and a few extra ones (for example of other places).
 */
public interface Ranker {

    final class RankResult {
        private final List<MediaItem> primaryItems;
        private final List<MediaItem> fallbackItems;
        private final List<MediaItem> extraItems;

        public RankResult(List<MediaItem> primaryItems, List<MediaItem> fallbackItems, List<MediaItem> extraItems) {
            this.primaryItems = primaryItems;
            this.fallbackItems = fallbackItems;
            this.extraItems = extraItems;
        }

        public Iterator<MediaItem> getPrimaryItems() {
            return primaryItems.iterator();
        }

        public Iterator<MediaItem> getFallbackItems() {
            return fallbackItems.iterator();
        }

        public List<MediaItem> getExtraItems() {
            return extraItems;
        }
    }

    RankResult rank(List<MediaItem> items);
}

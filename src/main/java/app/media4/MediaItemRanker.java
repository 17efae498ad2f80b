/*
 * Ranks media items in four steps: sort them by release date, let a subclass pick extras from that
 * order, move items below a quality threshold into a separate list, and sort both lists by a
 * face-and-vivacity score, best first. The caller's list is sorted and shrunk in place and becomes
 * the result's main list.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MediaItemRanker implements Ranker {

    protected Comparator<MediaItem> dateComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem o1, MediaItem o2) {
            return o1.getReleaseDate().compareTo(o2.getReleaseDate());
        }
    };
    protected Comparator<MediaItem> scoreComparator = new Comparator<MediaItem>() {
        private double score(MediaItem item) {
            double vivacity = item.getVivacity();
            double faces = item.getFaces();
            // Faces above 0.4 earn a bonus: faces 0.6 with vivacity 0.2 score 0.2 + 0.6 + 1.2 =
            // 2.0, while faces 0.4 scores only vivacity + 0.4.
            double score = faces > 0.4 ? 1.5 * faces + 0.3 : 0;
            return vivacity + faces + score;
        }
        @Override
        public int compare(MediaItem o1, MediaItem o2) {
            // The arguments are swapped to get descending order; the sort is stable, so equal
            // scores keep release-date order.
            return Double.compare(score(o2), score(o1));
        }
    };

    private boolean isBelowThreshold(final MediaItem item) {
        float facesBonus = 0;
        if (item.getFaces() > 0.5F) {
            facesBonus = item.getFaces() + 0.5F;
        }
        // Example: sharpness -0.5 with faces 0.3 (no bonus) falls below the -0.383 penalty but not
        // below -0.7.
        return item.getSharpness() + facesBonus < getPenalty(item);
    }

    @Override
    public RankResult rank(List<MediaItem> items) {
        Collections.sort(items, dateComparator);
        List<MediaItem> extras = pickExtras(items);
        List<MediaItem> belowThresholdItems = extractBelowThreshold(items);
        // sort the good ones by score
        Collections.sort(items, scoreComparator);
        // and sort the bad ones by score too
        Collections.sort(belowThresholdItems, scoreComparator);
        return new RankResult(items, belowThresholdItems, extras);
    }

    protected List<MediaItem> extractBelowThreshold(List<MediaItem> items) {
        List<MediaItem> belowThresholdItems = new ArrayList<>();
        for (Iterator<MediaItem> it = items.iterator(); it.hasNext();) {
            MediaItem item = it.next();
            if (isBelowThreshold(item)) {
                belowThresholdItems.add(item);
                it.remove();
            }
        }
        return belowThresholdItems;
    }

    /**
     * Hook for subclasses. It sees the full date-sorted list before threshold items are removed,
     * and returns no extras by default.
     */
    protected List<MediaItem> pickExtras(List<MediaItem> dateSorted) {
        return new ArrayList<>();
    }

    private float getPenalty(MediaItem item) {
        String curationVersion = item.getCurationVersion();
        // A curation version ending in s selects the stricter -0.383 cutoff; with no version, bit
        // 8 of the device mask decides instead.
        if (curationVersion != null) {
            if (curationVersion.endsWith("s")) {
                return -0.383f;
            } else {
                return -0.7f;
            }
        } else {
            if ((item.getDeviceTypeMask() & 8) != 0) {
                return -0.383f;
            } else {
                return -0.7f;
            }
        }
    }
}
